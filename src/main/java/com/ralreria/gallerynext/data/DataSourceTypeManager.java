/*
 * Static lookup from authority string to DataSourceType, plus access to the currently selected
 * source, which is stored in a field on the GalleryApp application object.
 */
package com.ralreria.gallerynext.data;

import android.app.Activity;
import android.content.Context;

import com.ralreria.gallerynext.app.GalleryApp;

import java.util.Collection;
import java.util.LinkedHashMap;

public class DataSourceTypeManager {

    /**
     * Filled once when the class loads. If two types share an authority, the later type replaces
     * the earlier one but keeps its first position.
     */
    private static LinkedHashMap<String, DataSourceType> sProviderUris = new LinkedHashMap<String, DataSourceType>();

    static {
        for (DataSourceType type : DataSourceType.values()) {
            sProviderUris.put(type.getAuthority(), type);
        }
    }

    public static Collection<DataSourceType> getProviders() {
        return sProviderUris.values();
    }

    /**
     * Returns null for an authority that no type reports.
     */
    public static DataSourceType getProviderForAuthority(String authority) {
        return sProviderUris.get(authority);
    }

    public static DataSourceType getDataSourceType(Context context) {
        // The application context must be a GalleryApp, or the cast throws.
        return getDataSourceType(((GalleryApp) context.getApplicationContext()));
    }

    public static DataSourceType getDataSourceType(Activity activity) {
        return getDataSourceType(((GalleryApp) activity.getApplication()));
    }

    public static DataSourceType getDataSourceType(GalleryApp app) {
        return app.mDataSourceType;
    }
}
