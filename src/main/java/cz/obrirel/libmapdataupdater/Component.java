package cz.obrirel.libmapdataupdater;

/**
 * Class for representation specific component<br>
 * <pre> Component have 5 basic properties:
 * 	+ type, the component type
 * 	+ name, the component name
 * 	+ directory, name of directory where component should be installed
 * 	+ group, name of group the component belongs to
 * 	+ internal, if component is intern or external (place on SD)</pre>
 **/
public class Component {
    /**
     * Type of specific component
     **/
    public final ComponentType type;
    /**
     * Name of specific component
     **/
    public final String name;
    public final String directory;
    /*
     * Represent information if the component is 'internal'. False mean that component is 'external' and is saved
     * on SD, if available.
     */
    public final boolean internal;
    public final String group;

    /**
     * The argument order puts group before internal, which differs from the order of the fields.
     */
    public Component(ComponentType type, String name, String directory, String group, boolean internal) {
        this.type = type;
        this.name = name;
        this.directory = directory;
        this.internal = internal;
        this.group = group;
    }

    /**
     * Returns true if update for this component must be major safe (in another words they cannot be download as major
     * update)
     *
     * @return
     */
    public boolean requireMajorSafeUpdates() {
        // Only MapData and PoiData may take a major update; every Other component always requires
        // major-safe updates.
        return !((type == ComponentType.PoiData) || (type == ComponentType.MapData));
    }


    /**
     * <pre> Type of component:
     * 		+ MapData comprises .map files downloaded from server. These files represent the area of the map.
     * 		+ PoiData comprises .poi files downloaded from server. These files represent the area of the poi data.</pre>
     **/
    public enum ComponentType {
        MapData, PoiData, Other
    }
}
