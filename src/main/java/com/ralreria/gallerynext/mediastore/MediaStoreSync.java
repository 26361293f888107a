/*
 * Copies image and video rows from the device MediaStore into the local images table under the
 * local account. Each pass reads the stored id to date_modified pairs and queries the MediaStore
 * files table. It then inserts new or changed rows and deletes stored rows that no longer appear.
 * A ContentObserver, registered only while sync runs, sets mNeedsResync so passes repeat until one
 * ends without a change notification. After the first sync, a preference flag is set and
 * PROVIDER_NOTIFICATION_URI is notified once.
 */
package com.ralreria.gallerynext.mediastore;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ralreria.gallerynext.app.GalleryApp;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.ProviderWrapper;
import com.ralreria.gallerynext.util.GalleryUtils;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaStoreSync extends ProviderWrapper {
    /**
     * These MediaStore columns are copied into each row. _data is replaced by content_url before
     * insert.
     */
    private static final String[] projection = {"_id", "title", "mime_type", "latitude",
            "longitude", "datetaken", "date_added", "date_modified",
            "orientation", "bucket_id", "bucket_display_name", "_size",
            "width", "height", "media_type", "_data"};
    public static final String KEY_INITIAL_SYNC_COMPLETE = "initial-sync";
    /**
     * Written by the observer's onChange and read at the end of each pass. The atomic type covers
     * the write and the read happening on different threads.
     */
    private AtomicBoolean mNeedsResync = new AtomicBoolean(false);

    @Override
    public DataSourceType getProvider() {
        return DataSourceType.TYPE_LOCAL;
    }


    @Override
    public void sync() {
        // The local account is created on first use. If the lookup still fails, nothing is synced
        // and no observer is registered.
        int accountId = getAccountId(getProvider().getAuthority());
        if (accountId == -1) {
            GalleryUtils.addAccount(this, MediaStoreHelper.AUTHORITY);
            accountId = getAccountId(getProvider().getAuthority());
            if (accountId == -1) return;
        }
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mContentObserver);
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mContentObserver);

        // In MediaStore's files table, media type 1 is an image and 3 is a video. Rows without a
        // file path are skipped because the path becomes the content URL.
        String selection = "media_type in (1,3) AND _data IS NOT NULL";

        do {
            // The flag is cleared before reading, so a change during this pass causes one more
            // pass.
            mNeedsResync.set(false);
            HashMap<String, String> localItems = new HashMap<>();
            // Only rows of the local authority are loaded. Any left in the map after the scan are
            // stale.
            Cursor c = getReadableDatabase().query("images", new String[]{"_id", "date_modified"},
                    "authority=?", new String[]{DataSourceType.TYPE_LOCAL.getAuthority()}, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    localItems.put(c.getString(0), c.getString(1));
                }
                c.close();
            }
                // search both image and video tables in one go
                c = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                        projection, selection, null, null);
                // A null cursor ends the loop, skipping the stale-row deletion.
                if (c == null) break;
                int indexId = c.getColumnIndex("_id");
                int indexDateModified = c.getColumnIndex("date_modified");
                while (c.moveToNext()) {
                    String id = c.getString(indexId);
                    String dateModified = c.getString(indexDateModified);
                    // Matched ids leave the map so they are not deleted. Unchanged rows are
                    // skipped. For example, stored "1700" and current "1700" skip the row, while
                    // an empty date always reinserts it.
                    if (localItems.containsKey(id)) {
                        String storedDateModified = localItems.get(id);
                        localItems.remove(id);
                        //If the dates match, we can skip this item
                        if (!TextUtils.isEmpty(dateModified) && dateModified.equals(storedDateModified))
                            continue;
                    }
                    ContentValues cValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, cValues);
                    String dataPath = cValues.getAsString("_data");
                    // For example, a path /sdcard/DCIM/a.jpg becomes file:/sdcard/DCIM/a.jpg.
                    String url = new File(dataPath).toURI().toString();
                    cValues.remove("_data");
                    cValues.put("content_url", url);
                    cValues.put("is_original", 1);
                    String width = cValues.getAsString("width");
                    String height = cValues.getAsString("height");
                    // If either dimension is missing, both are written as 0.
                    if (TextUtils.isEmpty(width) || TextUtils.isEmpty(height)) {
                        cValues.put("width", 0);
                        cValues.put("height", 0);
                    }
                    cValues.put("local", 1);
                    cValues.put("account_id", accountId);
                    insertMediaItem(cValues);
                }
                c.close();

                if (!localItems.isEmpty()) {
                    //We have stale stuff left  delete it
                    for (String id : localItems.keySet()) {
                        deleteMediaItem(id);
                    }
                }

        } while (mNeedsResync.get());

        SharedPreferences preferences = getSharedPreferences(GalleryApp.TAG, Context.MODE_PRIVATE);
        // Only the first sync that reaches here sets the flag and sends the change notification.
        if (!preferences.getBoolean(KEY_INITIAL_SYNC_COMPLETE, false)) {
            preferences.edit().putBoolean(KEY_INITIAL_SYNC_COMPLETE, true).commit();
            getContentResolver().notifyChange(PROVIDER_NOTIFICATION_URI, null);
        }
        // Changes after this point no longer set mNeedsResync until the next sync registers the
        // observer again.
        getContentResolver().unregisterContentObserver(mContentObserver);
    }

    /**
     * The observer only flags a resync. The sync loop does the rescan itself.
     */
    private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mNeedsResync.set(true);
        }
    };
}
