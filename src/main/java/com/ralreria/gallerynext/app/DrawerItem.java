/*
 * Contract for drawer rows: a row kind from the three constants, a label, an icon and whether the
 * row can be selected.
 */
package com.ralreria.gallerynext.app;

public interface DrawerItem {
    public static final int SEPARATOR_TYPE = 0;
    public static final int VIEW_TYPE = 1;
    public static final int DATA_SOURCE_TYPE = 2;

    int getType();

    String getLabel();

    int getIconResId();

    boolean isEnabled();
}
