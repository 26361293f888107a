/*
 * Connects the gallery to a Dropbox account as one of its media providers. Every API object comes
 * from getApi, which builds a fresh session and loads the token pair saved under the
 * "dropbox_prefs" preferences file, so a token change shows up on the next call. Account, sign-in
 * and remote-delete requests go through that session. Sign-out runs on a background thread and
 * removes the account, the Dropbox album rows and the saved preferences. The map of folders to
 * sync is stored as JSON in the provider database's settings table, not in the preferences.
 */
package com.ralreria.gallerynext.dropbox;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.app.GalleryActivity;
import com.ralreria.gallerynext.common.BaseLoader;
import com.ralreria.gallerynext.common.ProviderInfo;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.ProviderDatabase;
import com.ralreria.gallerynext.data.ProviderWrapper;
import com.ralreria.gallerynext.util.GalleryUtils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DropboxHelper implements ProviderInfo {
    /**
     * Used as the account key in the settings table and returned to callers as this provider's
     * authority; DropboxLoader reports the same value.
     */
    public static final String AUTHORITY = "com.ralreria.gallerynext.dropbox.contentprovider";

    /**
     * Dropbox API information
     */
    static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    /**
     * DropboxLoader puts this access type's string form in place of the "%s" in content paths.
     */
    static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

    /**
     * Pref keys
     */
    static final String PREF_KEY = "dropbox_key";
    /**
     * Both values must be non-empty before getTokens builds a token pair, and DropboxLoader
     * rebuilds its session only when one of these two keys changes.
     */
    static final String PREF_SECRET = "dropbox_secret";
    /**
     * Key of a row in the settings table, not of a shared preference.
     */
    static final String PREF_SYNC_FOLDERS = "dropbox_sync_folders";

    /**
     * Lowercase folder names. This list must be declared above DEFAULT_FOLDERS, because static
     * fields are set in the order they appear and DEFAULT_FOLDERS reads from it.
     */
    static final ArrayList<String> sSupportedFolders = new ArrayList<String>() {
        {
            add("photos");
            add("camera uploads");
            add("public");
        }
    };

    /**
     * What folders should we sync by default?
     */
    protected static final JSONObject DEFAULT_FOLDERS
            = new JSONObject(new HashMap<String, String>() {
        {
            for (String folder : sSupportedFolders) {
                // An empty cursor means the folder has not been synced yet, so the first delta
                // call starts from the beginning.
                put(folder, "");
            }
        }
    });

    @Override
    public String getAuthority() {
        return AUTHORITY;
    }

    @Override
    public String getDataSourceString(Context context) {
        return context.getString(R.string.data_source_dropbox);
    }

    @Override
    public String[] getAccountNamesForProvider(Context context) {
        // Stays null if the account lookup fails, so callers get null rather than an empty array.
        String[] accountNames = null;
        DropboxAPI<AndroidAuthSession> api = getApi(context);

        try {
            // A linked session belongs to a single account, so the result has at most one name:
            // the display name fetched over the network.
            accountNames = new String[]{api.accountInfo().displayName};
        } catch (DropboxException e) {
            e.printStackTrace();
        }

        return accountNames;
    }

    @Override
    public void signIntoProvider(Context context, String... accounts) {
        // The account names passed in are ignored; sign-in happens inside the DropboxConfiguration
        // activity.
        Intent intent = new Intent(context, DropboxConfiguration.class);
        context.startActivity(intent);
    }

    @Override
    public boolean isProviderAuthenticated(Context context) {
        // True only when getApi found a stored key and secret and set them on the session.
        return getApi(context).getSession().isLinked();
    }

    @Override
    public void signOutFromProvider(final Context context, String... accounts) {
        // The database and account work runs off the calling thread.
        Thread signOutThread = new Thread() {
            @Override
            public void run() {
                // Delete all entries from the album table for this provider
                SQLiteDatabase database = ProviderDatabase.getInstance(context)
                        .getWritableDatabase();
                assert database != null;

                // Remove the account for this data source
                GalleryUtils.deleteAccount(context, getAuthority());

                // A null where clause removes every row of the Dropbox album table.
                database.delete(DataSourceType.TYPE_DROPBOX.getAlbumTableName(), null, null);
                DropboxConfiguration.clearPrefs(context);

                // The drawer is refreshed only when the caller is a GalleryActivity, and the
                // refresh is posted to its UI thread because views may only be changed there.
                if (context instanceof GalleryActivity) {
                    final GalleryActivity galleryActivity = (GalleryActivity) context;
                    galleryActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            galleryActivity.updateDrawerForProviders();
                        }
                    });
                }
            }
        };
        signOutThread.start();
    }

    @Override
    public Class getSyncServiceClass() {
        return DropboxSyncService.class;
    }

    @Override
    public int getLogo() {
        return R.drawable.dropbox_logo;
    }

    @Override
    public BaseLoader getLoader(Context context) {
        return new DropboxLoader(context);
    }

    @Override
    public boolean isDataSourceRemote() {
        return true;
    }

    @Override
    public boolean deleteRemoteMedia(Context context, SQLiteDatabase database, String id) {
        boolean result = false;
        // Looks up the stored content_url of the row with this _id.
        Cursor cursor = database.query("images", new String[]{"content_url"}, "_id=?",
                new String[]{id}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            String path = cursor.getString(0);

            // Stored urls are "/files/%s" followed by the Dropbox path, so
            // "/files/%s/photos/a.jpg" becomes "/photos/a.jpg", the path the delete call expects.
            String parsedPath = path.replaceFirst("/files/%s", "");
            try {
                getApi(context).delete(parsedPath);
                // True only when the delete call returned without a DropboxException.
                result = true;
            } catch (DropboxException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Loads the stored access token pair, or null if none is stored.
     */
    private static AccessTokenPair getTokens(Context context) {
        AccessTokenPair ret = null;

        SharedPreferences prefs = getPreferences(context);
        String key = prefs.getString(PREF_KEY, null);
        String secret = prefs.getString(PREF_SECRET, null);
        // If either value is missing or empty, null is returned and the session stays unlinked.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(secret)) {
            ret = new AccessTokenPair(key, secret);
        }
        return ret;
    }

    static SharedPreferences getPreferences(Context context) {
        // getTokens reads this same preferences file, and DropboxLoader watches it for changes.
        return context.getSharedPreferences("dropbox_prefs", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Sets the sync folders for future calls to sync
     *
     * @param context The context
     * @param folders A JSON hash containing folder, delta token pairs
     */
    static void setSyncFolders(Context context, JSONObject folders) {
        // Ensure we have the account before trying to save data
        if (ProviderWrapper.getAccountId(context, AUTHORITY, null) == -1) {
            // The account must exist before its id is read below; otherwise the row would get -1
            // as its account_id.
            GalleryUtils.addAccount(context, AUTHORITY);
        }
        ContentValues mediaValues = new ContentValues();
        mediaValues.put("key", PREF_SYNC_FOLDERS);
        // The whole map is saved as one JSON string, for example {"photos":""}.
        mediaValues.put("value", folders.toString());
        mediaValues.put("account_id",
                ProviderWrapper.getAccountId(context, AUTHORITY, null));

        ProviderDatabase database = ProviderDatabase.getInstance(context);
        // replace is used so that, on a key conflict, the new row overwrites the existing one.
        database.getWritableDatabase().replace("settings", null,
                mediaValues);
    }

    /**
     * Sets the sync folders for future calls to sync
     *
     * @param context The context
     * @param folders A string array containing sync folder paths
     */
    static void setSyncFolders(Context context, String[] folders) {
        // Each path starts with an empty cursor; a path given twice is stored once.
        HashMap<String, String> pairs = new HashMap<String, String>();
        for (String f : folders) {
            pairs.put(f, "");
        }

        setSyncFolders(context, new JSONObject(pairs));
    }

    public static DropboxAPI<AndroidAuthSession> getApi(Context context) {
        // A new session is built on every call, so changes to the stored tokens take effect
        // without any cached state.
        AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);

        // Load tokens if they exist
        AccessTokenPair tokens = getTokens(context);
        if (tokens != null) {
            session.setAccessTokenPair(tokens);
        }

        return new DropboxAPI<AndroidAuthSession>(session);
    }
}
