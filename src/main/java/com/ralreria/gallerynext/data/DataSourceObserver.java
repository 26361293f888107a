/*
 * Receives the newly selected DataSourceType whenever the active data source changes.
 */
package com.ralreria.gallerynext.data;

public interface DataSourceObserver {
    public void onDataSourceChanged(DataSourceType type);
}
