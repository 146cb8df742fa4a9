/*
 * Marks a list entry as a section header or a plain item for SectionListAdapter.
 */
package cz.telsavan.widget;

public interface SectionListItem {

    public boolean isSectionHeader();

}
