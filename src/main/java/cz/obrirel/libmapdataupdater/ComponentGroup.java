/*
 * Gathers components into named groups, remembers whether any member is stored outside internal
 * storage, and orders groups by name with Czech collation. sortIntoComponentGroupMap keys each
 * component by ComponentUpdate.getComponentGroup of its name, creating a group the first time a
 * key appears, so each group keeps its components in input order.
 */
package cz.obrirel.libmapdataupdater;

import cz.obrirel.libmapdataupdater.data.ComponentUpdate;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ComponentGroup implements Comparable<ComponentGroup> {
    public final String name;
    public final ArrayList<Component> components;
    /**
     * Size required to download all component in this component group.
     */
    private long mCompleteSize;
    private boolean mExternalComponents;

    public ComponentGroup(String name) {
        this.name = name;
        components = new ArrayList<Component>();
    }

    public long getCompleteSize() {
        return mCompleteSize;
    }

    public boolean hasExternalComponents() {
        return mExternalComponents;
    }

    public void addComponent(Component component) {
        //set if group has external components for showing download path
        mExternalComponents = mExternalComponents | !component.internal;
        components.add(component);
    }

    @Override
    public int compareTo(ComponentGroup another) {
        Collator collator = Collator.getInstance(new Locale("cs"));
        // The arguments are swapped, giving descending Czech order: for groups "A" and "B",
        // "A".compareTo("B") compares "B" with "A", is positive, and sorts "A" after "B".
        return collator.compare(another.name, name);
    }

    public static HashMap<String, ComponentGroup> sortIntoComponentGroupMap(ArrayList<ComponentInfo> components) {
        HashMap<String, ComponentGroup> componentGroupsMap = new HashMap<String, ComponentGroup>();
        for (ComponentInfo component : components) {
            String componentGroup = ComponentUpdate.getComponentGroup(component.name);
            ComponentGroup group = componentGroupsMap.get(componentGroup);
            if (group == null) {
                group = new ComponentGroup(componentGroup);
                componentGroupsMap.put(componentGroup, group);
            }
            group.addComponent(component);
        }

        return componentGroupsMap;
    }
}
