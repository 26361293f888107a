/*
 * Shared base for drawer rows: it stores the icon resource and label given at construction and
 * marks the row enabled, so subclasses only supply the row kind.
 */
package com.ralreria.gallerynext.app;

public abstract class DrawerListItem implements DrawerItem {
    private int    mIconResId;
    private String mLabel;

    public DrawerListItem(int iconResId, String label) {
        mIconResId = iconResId;
        mLabel = label;
    }

    @Override
    public int getIconResId() {
        return mIconResId;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
