/*
 * Lists the six data sources. Each constant wraps one ProviderInfo helper and forwards every
 * ProviderInfo call to it, so a constant can be used wherever a provider is expected. TYPE_ALL
 * stands for all sources together and is the only constant for which isProvider is false.
 * getAlbumTableName derives a table name for each source from the constant's name.
 */
package com.ralreria.gallerynext.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralreria.gallerynext.common.AllHelper;
import com.ralreria.gallerynext.common.BaseLoader;
import com.ralreria.gallerynext.common.ProviderInfo;
import com.ralreria.gallerynext.dropbox.DropboxHelper;
import com.ralreria.gallerynext.facebook.FacebookHelper;
import com.ralreria.gallerynext.flickr.FlickrHelper;
import com.ralreria.gallerynext.mediastore.MediaStoreHelper;
import com.ralreria.gallerynext.picasa.PicasaHelper;

import java.util.Locale;

/**
 * Known data sources (remote or local)
 */
public enum DataSourceType implements ProviderInfo {
    /**
     * DataSourceTypeManager copies values() in this order into a LinkedHashMap, so getProviders
     * returns the types in this order.
     */
    TYPE_ALL(new AllHelper()),
    TYPE_LOCAL(new MediaStoreHelper()),
    TYPE_PICASA(new PicasaHelper()),
    TYPE_FLICKR(new FlickrHelper()),
    TYPE_FACEBOOK(new FacebookHelper()),
    TYPE_DROPBOX(new DropboxHelper());

    /**
     * One helper per constant, created when the enum initializes and shared by all callers.
     */
    private final ProviderInfo mInfo;

    private DataSourceType(ProviderInfo info) {
        mInfo = info;
    }

    @Override
    public boolean isDataSourceRemote() {
        return mInfo.isDataSourceRemote();
    }

    @Override
    public boolean deleteRemoteMedia(Context context, SQLiteDatabase db, String normalizedId) {
        return mInfo.deleteRemoteMedia(context, db, normalizedId);
    }

    @Override
    public String getAuthority() {
        return mInfo.getAuthority();
    }

    @Override
    public String getDataSourceString(Context context) {
        return mInfo.getDataSourceString(context);
    }

    @Override
    public String[] getAccountNamesForProvider(Context context) {
        return mInfo.getAccountNamesForProvider(context);
    }

    @Override
    public void signIntoProvider(Context context, String... accountNames) {
        mInfo.signIntoProvider(context, accountNames);
    }

    @Override
    public boolean isProviderAuthenticated(Context context) {
        return mInfo.isProviderAuthenticated(context);
    }

    @Override
    public void signOutFromProvider(Context context, String... accountNames) {
        mInfo.signOutFromProvider(context, accountNames);
    }

    @Override
    public Class getSyncServiceClass() {
        return mInfo.getSyncServiceClass();
    }

    @Override
    public int getLogo() {
        return mInfo.getLogo();
    }

    @Override
    public BaseLoader getLoader(Context context) {
        return mInfo.getLoader(context);
    }

    public boolean isProvider(){
        return this != TYPE_ALL;
    }

    public String getAlbumTableName() {
        // Example: TYPE_PICASA gives "type_picasa_albums". Locale.US keeps the lowercasing the
        // same on every device locale.
        return this.toString().toLowerCase(Locale.US) + "_albums";
    }
}
