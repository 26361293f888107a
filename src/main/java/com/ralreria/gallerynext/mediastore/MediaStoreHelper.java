/*
 * Describes the device's own media store as a data source. It needs no sign-in, reports no
 * accounts, counts as authenticated and local, and hands syncing to MediaStoreSync and bitmap
 * loading to MediaStoreLoader. Deletion goes through the app's content resolver rather than a
 * remote service.
 */
package com.ralreria.gallerynext.mediastore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.common.BaseLoader;
import com.ralreria.gallerynext.common.ProviderInfo;
import com.ralreria.gallerynext.data.GalleryLoader;

public class MediaStoreHelper implements ProviderInfo {
    public static final String AUTHORITY = "com.ralreria.gallerynext.mediastore";

    @Override
    public String getAuthority() {
        return AUTHORITY;
    }

    @Override
    public String getDataSourceString(Context ctx) {
        return ctx.getString(R.string.data_source_local);
    }

    @Override
    public String[] getAccountNamesForProvider(Context ctx) {
        // An empty array, because the local source is not tied to named accounts.
        return new String[0];
    }

    @Override
    public void signIntoProvider(Context ctx, String... account) {

    }

    @Override
    public boolean isProviderAuthenticated(Context ctx) {
        return true;
    }

    @Override
    public void signOutFromProvider(Context ctx, String... accountName) {

    }

    @Override
    public Class getSyncServiceClass() {
        return MediaStoreSync.class;
    }

    @Override
    public int getLogo() {
        // 0 is returned in place of a logo resource id.
        return 0;
    }

    @Override
    public BaseLoader getLoader(Context ctx) {
        return new MediaStoreLoader(ctx);
    }

    @Override
    public boolean isDataSourceRemote() {
        return false;
    }

    @Override
    public boolean deleteRemoteMedia(Context ctx, SQLiteDatabase sqLiteDatabase, String id) {
        // The id becomes the last path segment of GalleryLoader's content URI. The call reports
        // success only when the resolver deletes at least one row.
        Uri uri = Uri.withAppendedPath(GalleryLoader.CONTENT_URI, id);
        return ctx.getContentResolver().delete(uri, null, null) > 0;
    }
}
