/*
 * Describes the Picasa data source to the gallery: its sync service, logo, loader, authority and
 * label. It also handles remote deletion, sign-in and sign-out. Account state comes from
 * PicasaConfiguration, where an account with a stored token counts as signed in. Signing in stores
 * a token, and signing out removes the token on a background thread.
 */
package com.ralreria.gallerynext.picasa;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.app.GalleryActivity;
import com.ralreria.gallerynext.common.BaseLoader;
import com.ralreria.gallerynext.common.ProviderInfo;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.ProviderDatabase;
import com.ralreria.gallerynext.util.GalleryUtils;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.net.HttpURLConnection;
import java.util.List;

public class PicasaHelper implements ProviderInfo {
    public static final String AUTHORITY =
            "com.ralreria.gallerynext.picasa.contentprovider";

    private static final String TAG = PicasaHelper.class.getSimpleName();

    @Override
    public Class getSyncServiceClass() {
        return PicasaSyncService.class;
    }

    @Override
    public int getLogo() {
        return R.drawable.picassa_logo;
    }

    @Override
    public BaseLoader getLoader(Context ctx) {
        return new PicasaLoader(ctx);
    }

    @Override
    public boolean isDataSourceRemote() {
        return true;
    }

    /**
     * Looks up the image row by id to get its account and album ids, maps the account id to a
     * name, and sends an authorized HTTP DELETE for that photo entry. For album 7 and photo 42,
     * the URL is the user path with the canonical name, followed by "/albumid/7/photoid/42".
     */
    @Override
    public boolean deleteRemoteMedia(Context ctx, SQLiteDatabase database, String id) {
        // find the associated account_id and bucket_id by file id
        Cursor c = database.query("images",
                new String[] {
                        "account_id", "bucket_id"
                }, "_id=?", new String[] {
                    id
                }, null, null, null);
        c.moveToFirst();
        String accountId = c.getString(0);
        String albumId = c.getString(1);
        c.close();
        String accountName = PicasaLoader.getAccountName(accountId,
                ProviderDatabase.getInstance(ctx));
        String auth = PicasaConfiguration.getAuthTokenForAccount(ctx, accountName);
        String url = "https://picasaweb.google.com/data/entry/api/user/" + PicasaSyncService
                .canonicalizeUsername(accountName) + "/albumid/" + albumId + "/photoid/" + id;
        try {
            // If-Match "*" asks the server to delete whatever version of the entry it holds. The
            // method returns true only for HTTP 200; any other code, or an exception, gives false.
            Response<String> response = Ion
                    .with(ctx)
                    .load("DELETE", url)
                    .setHeader("If-Match", "*")
                    .setHeader("GData-Version", "2")
                    .setHeader("Accept-Encoding", "gzip")
                    .setHeader("Authorization", "GoogleLogin auth=" + auth).asString()
                    .withResponse().get();
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK)
                return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception to delete the pic in picasa", e);
        }
        return false;
    }

    @Override
    public String getAuthority() {
        return AUTHORITY;
    }

    @Override
    public String getDataSourceString(Context ctx) {
        return ctx.getString(R.string.data_source_picasa);
    }

    /**
     * Each name is added and then given a token on its own; a failure on one name is printed and
     * the loop moves on to the next.
     */
    @Override
    public void signIntoProvider(Context ctx, String... accountNames) {
        for (String accountName : accountNames) {
            try {
                GalleryUtils.addAccount(ctx, getAuthority(), accountName);
                PicasaConfiguration.saveAuthTokenForAccount(ctx, accountName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when at least one cached account has a stored token.
     */
    @Override
    public boolean isProviderAuthenticated(Context ctx) {
        String[] accountNames = getAccountNamesForProvider(ctx);
        return accountNames.length > 0;
    }

    @Override
    public void signOutFromProvider(final Context ctx, final String... accountNames) {
        // The work runs on a new thread, so this returns before anything is removed. For each
        // account it deletes the account, a row in the album table and the stored token.
        Thread thread = new Thread() {
            @Override
            public void run() {
                for (String accountName : accountNames) {
                    SQLiteDatabase db = ProviderDatabase.getInstance(ctx).getWritableDatabase();
                    assert db != null;
                    String authority = getAuthority();
                    GalleryUtils.deleteAccount(ctx, authority, accountName);
                    db.delete(DataSourceType.TYPE_PICASA.getAlbumTableName(), "_id=?", new String[] {
                        authority
                    });
                    PicasaConfiguration.deleteAuthTokenForAccount(ctx, accountName);
                    if (ctx instanceof GalleryActivity) {
                        final GalleryActivity galleryActivity = (GalleryActivity) ctx;
                        // The drawer is a view, so its refresh is posted to the UI thread.
                        galleryActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                galleryActivity.updateDrawerForProviders();
                            }
                        });
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Names of the configured accounts, in the order getConfiguredAccounts returns them; the
     * result is empty until accounts have been loaded into the cache.
     */
    @Override
    public String[] getAccountNamesForProvider(Context ctx) {
        List<Account> accountList = PicasaConfiguration.getConfiguredAccounts(ctx);
        String[] accountNames = new String[accountList.size()];
        for (int i = 0; i < accountList.size(); i++) {
            accountNames[i] = accountList.get(i).name;
        }
        return accountNames;
    }
}
