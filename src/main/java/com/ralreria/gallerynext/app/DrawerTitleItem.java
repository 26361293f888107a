/*
 * Disabled section heading row with icon resource 0 and the separator kind, so the selection code
 * never checks it.
 */
package com.ralreria.gallerynext.app;

public class DrawerTitleItem extends DrawerListItem {

    public DrawerTitleItem(String label) {
        super(0, label);
    }

    @Override
    public int getType() {
        return DrawerItem.SEPARATOR_TYPE;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
