/*
 * View-choice row holding a cluster type number, which the activity maps to an albums, moments or
 * grid fragment when the row is selected.
 */
package com.ralreria.gallerynext.app;

public class DrawerViewTypeItem extends DrawerListItem {

    private int mClusterType;

    public DrawerViewTypeItem(int clusterType, String label, int resId) {
        super(resId, label);
        mClusterType = clusterType;
    }

    @Override
    public int getType() {
        return DrawerItem.VIEW_TYPE;
    }

    public int getClusterType() {
        return mClusterType;
    }
}
