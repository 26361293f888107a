/*
 * Describes the Facebook source to the gallery: its sync service, logo, loader, authority and
 * display name. Sign-in opens FacebookConfigurationActivity, and the user counts as signed in
 * whenever an access token is stored. Sign-out runs on a background thread. It deletes the
 * account, empties the Facebook album table, clears the stored login and refreshes the gallery
 * drawer.
 */
package com.ralreria.gallerynext.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.app.GalleryActivity;
import com.ralreria.gallerynext.common.BaseLoader;
import com.ralreria.gallerynext.common.ProviderInfo;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.ProviderDatabase;
import com.ralreria.gallerynext.util.GalleryUtils;

public class FacebookHelper implements ProviderInfo {
    public static final String AUTHORITY = "com.ralreria.gallerynext.facebook.contentprovider";

    @Override
    public Class getSyncServiceClass() {
        return FacebookSyncService.class;
    }

    @Override
    public int getLogo() {
        return R.drawable.facebook_logo;
    }

    @Override
    public BaseLoader getLoader(Context ctx) {
        return new FacebookLoader(ctx);
    }

    @Override
    public boolean isDataSourceRemote() {
        return true;
    }

    @Override
    public boolean deleteRemoteMedia(Context ctx, SQLiteDatabase database, String id) {
        // Deleting remote Facebook media is not supported; callers always get false.
        return false;
    }

    @Override
    public String getAuthority() {
        return AUTHORITY;
    }

    @Override
    public String getDataSourceString(Context ctx) {
        return ctx.getString(R.string.data_source_facebook);
    }

    @Override
    public String[] getAccountNamesForProvider(Context ctx) {
        // No account names are reported for this source; callers receive null, not an empty array.
        return null;
    }

    @Override
    public void signIntoProvider(Context ctx, String... accountNames) {
        Intent facebookConfiguration = new Intent(ctx, FacebookConfigurationActivity.class);
        ctx.startActivity(facebookConfiguration);
    }

    @Override
    public boolean isProviderAuthenticated(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(FacebookConfigurationActivity.FACEBOOK_PREFS_NAME, 
                                                            Context.MODE_PRIVATE);
        String accessToken = settings.getString(FacebookConfigurationActivity.FACEBOOK_KEY_ACCESS_TOKEN, 
                                                                            null);
        // Signed in means a token string is stored; the token itself is not validated here.
        if (accessToken != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void signOutFromProvider(Context ctx, String... accountNames) {
        // Database and preference work runs off the calling thread; accountNames is ignored.
        Thread thread = new Thread() {
            public void run() {
                SQLiteDatabase db = ProviderDatabase.getInstance(ctx).getWritableDatabase();
                assert (db != null);
                // Remove the account and the cached content on sign out.
                GalleryUtils.deleteAccount(ctx, getAuthority());
                // Passing null as the where clause deletes every row of the Facebook album table.
                db.delete(DataSourceType.TYPE_FACEBOOK.getAlbumTableName(), null, null);
                FacebookConfigurationActivity.clearPrefs(ctx);

                // The drawer refresh must run on the UI thread, and it only happens when the
                // caller's context is a GalleryActivity.
                if (ctx instanceof GalleryActivity) {
                    final GalleryActivity galleryActivity = (GalleryActivity) ctx;
                    galleryActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            galleryActivity.updateDrawerForProviders();
                        }
                    });
                }
            }
        };
        thread.start();
    }
}
