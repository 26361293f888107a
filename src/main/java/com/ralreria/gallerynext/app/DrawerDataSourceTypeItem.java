/*
 * Drawer row that carries a data source. It reports the data-source row kind, so the activity can
 * cast it and read the source when the row is selected.
 */
package com.ralreria.gallerynext.app;

import com.ralreria.gallerynext.data.DataSourceType;

public class DrawerDataSourceTypeItem extends DrawerListItem {

    private final DataSourceType mDataSourceType;

    public DrawerDataSourceTypeItem(int iconResId, String label, DataSourceType type) {
        super(iconResId, label);
        mDataSourceType = type;
    }

    @Override
    public int getType() {
        return DrawerItem.DATA_SOURCE_TYPE;
    }

    public DataSourceType getDataSourceType() {
        return mDataSourceType;
    }


}
