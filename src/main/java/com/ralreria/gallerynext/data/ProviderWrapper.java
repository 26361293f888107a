/*
 * Base class for a data source's sync Service. Creating it starts a worker thread that broadcasts
 * that syncing began, runs the subclass's sync(), then commits, broadcasts that it ended and stops
 * the service. The insert and delete methods all pass through checkAndIncrementTransactionOps, so
 * writes share one open transaction that is committed in batches. Each commit posts a throttled
 * content-change notification on the main thread. Each media row gets a normalized id so that
 * copies of one picture from different sources match.
 */
package com.ralreria.gallerynext.data;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.ralreria.gallerynext.app.GalleryApp;
import com.ralreria.gallerynext.util.GalleryUtils;
import com.koushikdutta.ion.loader.MediaFile;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public abstract class ProviderWrapper extends Service {
    public static final Uri PROVIDER_NOTIFICATION_URI = Uri.parse("content://com.ralreria.gallerynext.providers");
    public static final String AUTHORITY = "com.ralreria.gallerynext.providers";
    private static final int QUIET_NOTIFY_INTERVAL = 10000;
    /**
     * Static, so the throttle is shared by every ProviderWrapper subclass in the process.
     */
    private static long sLastNotifyTime = 0;
    /**
     * The check runs before the count is incremented. Operations 1 to 501 therefore share one
     * transaction, and operation 502 commits first and starts the next.
     */
    private static final int MAX_BATCH_SIZE = 500;
    private Handler mHandler;
    private ProviderDatabase mProviderDatabase;
    private int mOperationCount;
    private Runnable mNotifyObserversRunnable = new Runnable() {
        @Override
        public void run() {
            getContentResolver().notifyChange(ProviderWrapper.PROVIDER_NOTIFICATION_URI, null);
        }
    };

    private void broadcastSyncingState(boolean state) {
        Intent intent = new Intent(ProviderStateChangeReceiver.PROVIDER_CHANGED_ACTION);
        intent.putExtra(ProviderStateChangeReceiver.PROVIDER, getProvider());
        intent.putExtra(ProviderStateChangeReceiver.PROVIDER_STATE, state);
        intent.setClass(ProviderWrapper.this, ProviderStateChangeReceiver.class);
        sendBroadcast(intent);
    }

    public abstract DataSourceType getProvider();

    /**
     * Called once per service creation, on the worker thread; returning or throwing ends the sync.
     */
    public abstract void sync();

    /**
     * Hashes the string's default-charset bytes with MD5 and prints the absolute value of the
     * digest, read as a signed number, in hex. Leading zeros are dropped, and the result has at
     * most 32 digits.
     */
    protected static String makeContentId(String normalizedString) {
        try {
            MessageDigest alg = MessageDigest.getInstance("MD5");
            byte[] cleartext = normalizedString.getBytes();
            byte[] result = alg.digest(cleartext);
            return new BigInteger(result).abs().toString(16);
        } catch (NoSuchAlgorithmException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, so this Handler, and the notify runnable posted to it,
        // use the main looper.
        mHandler = new Handler();
        mProviderDatabase = ProviderDatabase.getInstance(this);
        // An SQLite transaction belongs to the thread that began it, so sync() should do its
        // writes on this thread. The commit after sync() flushes the last partial batch, and it,
        // the end broadcast and the stop run even when sync() throws.
        new Thread(new Runnable() {
            @Override
            public void run() {
                broadcastSyncingState(true);
                try {
                    sync();
                } finally {
                    commitTransaction();
                    broadcastSyncingState(false);
                    stopSelf();
                }
            }
        }).start();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Time source, in order: DATE_TAKEN in milliseconds, else DATE_MODIFIED or DATE_ADDED in
     * seconds times 1000, else now. TITLE must be present, since a null title fails at
     * toLowerCase.
     */
    private static void addNormalizedId(ContentValues values) {
        String title = values.getAsString(MediaStore.Images.Media.TITLE);
        Long dateTaken = values.getAsLong(MediaStore.Images.Media.DATE_TAKEN);
        if (dateTaken == null) {
            dateTaken = values.getAsLong(MediaStore.Images.Media.DATE_MODIFIED);
            if (dateTaken == null) {
                dateTaken = values.getAsLong(MediaStore.Images.Media.DATE_ADDED);
                dateTaken = dateTaken == null ? System.currentTimeMillis() : dateTaken * 1000L;
            } else {
                dateTaken *= 1000;
            }
        }
        // Rounds down to the minute, so 1400000012345 becomes 1399999980000.
        dateTaken = (long) (Math.floor(dateTaken / 60000.0) * 60000.0);
        title = title.toLowerCase(Locale.US);
        if (title.startsWith("img")) {
            title = title.replaceFirst("img", "");
        }

        int lastIndexOfDot = title.lastIndexOf(".");
        if (lastIndexOfDot != -1) {
            title = title.substring(0, lastIndexOfDot);
        }

        // Example: "IMG_2041.JPG" goes to "img_2041.jpg", then "_2041.jpg", "_2041" and "2041",
        // and is hashed as "20411399999980000" with the time above.
        title = title.replaceAll("[^A-Za-z0-9]", "");
        String normalizedId = makeContentId(title + dateTaken);
        values.put(ProviderDatabase.NORMALIZED_ID, normalizedId);
    }

    public int getAccountId(String authority) {
        return getAccountId(authority, null);
    }

    public int getAccountId(String provider, String accountName) {
        return getAccountId(getApplicationContext(), provider, accountName);
    }

    /**
     * With a name, the row must match both authority and name. With null, any account of that
     * authority matches and the first row's id is returned. Returns -1 when no row matches.
     */
    public static int getAccountId(Context context, String provider, String name) {
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();
        assert db != null;
        Cursor cursor;
        if (name != null) {
            cursor = db.query(ProviderDatabase.ACCOUNTS_TABLE, new String[]{ProviderDatabase.ACCOUNT_ID},
                    ProviderDatabase.AUTHORITY + "=? AND " + ProviderDatabase.ACCOUNT_NAME + "=?", new String[]{provider, name}, null, null, null);
        } else {
            cursor = db.query(ProviderDatabase.ACCOUNTS_TABLE, new String[]{ProviderDatabase.ACCOUNT_ID},
                    ProviderDatabase.AUTHORITY + "=?", new String[]{provider}, null, null, null);
        }
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        return cursor.getInt(0);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }

    public int ensureAccount(int accountId) {
        return ensureAccount(accountId, null);
    }

    /**
     * -1 means no account, so the account is created and looked up again; that lookup can still
     * give -1. Any other id is returned unchanged.
     */
    public int ensureAccount(int accountId, String accountName) {
        if (accountId == -1) {
            GalleryUtils.addAccount(getApplicationContext(), getProvider().getAuthority(), accountName);
            accountId = getAccountId(getProvider().getAuthority(), accountName);
        }
        return accountId;
    }

    public final void insertAlbumItem(ContentValues albumValues, int accountId) {
        checkAndIncrementTransactionOps();
        // account_id is added here, and replace overwrites any album already stored under the same
        // (_id, account_id).
        albumValues.put(ProviderDatabase.ACCOUNT_ID, accountId);
        getWriteableDatabase().replace(getProvider().getAlbumTableName(), null, albumValues);
    }

    public final void insertSettingsItem(String key, String value, int accountId) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        cv.put(ProviderDatabase.ACCOUNT_ID, accountId);
        checkAndIncrementTransactionOps();
        getWriteableDatabase().replace("settings", null, cv);
    }

    public final String getSettingsValue(String key, int accountId) {
        String value = null;
        // Reads outside the write batching. Returns null when the key has no row for this account
        // or its value is null.
        Cursor cursor = getReadableDatabase().query("settings", null, "key=? AND " + ProviderDatabase.ACCOUNT_ID + "=?", new String[]{key, String.valueOf(accountId)}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                value = cursor.getString(cursor.getColumnIndex("value"));
            }
            cursor.close();
        }
        return value;
    }

    /**
     * MIME_TYPE and MEDIA_TYPE are required. The caller must also supply the NOT NULL columns this
     * method does not fill, such as _id, TITLE, WIDTH, HEIGHT, CONTENT_URL and ACCOUNT_ID.
     */
    public final void insertMediaItem(ContentValues localProviderValues) {
        if (!localProviderValues.containsKey(MediaStore.Images.Media.MIME_TYPE)
                || !localProviderValues.containsKey(MediaStore.Files.FileColumns.MEDIA_TYPE)) {
            throw new IllegalArgumentException("Must specify mimetype/mediatype");
        }
        String mimeType = localProviderValues.getAsString(MediaStore.Images.Media.MIME_TYPE);
        // Picasa names MP4 video "video/mpeg4", which MediaFile knows as video/mp4.
        int fileType = MediaFile.getFileTypeForMimeType("video/mpeg4".equals(mimeType) ? "video/mp4" : mimeType);
        // Types MediaFile does not recognize (0), or that are neither image nor video, are logged
        // and skipped. They cause no write and no change to the batch count.
        if (fileType == 0 || (!MediaFile.isImageFileType(fileType) && !MediaFile.isVideoFileType(fileType))) {
            Log.w(GalleryApp.TAG, "Rejecting mime type = " + mimeType + " from " + getProvider().getAuthority());
            return;
        }
        addNormalizedId(localProviderValues);
        if (!localProviderValues.containsKey(ProviderDatabase.IS_LOCAL_COLUMN))
            localProviderValues.put(ProviderDatabase.IS_LOCAL_COLUMN, 0);
        localProviderValues.put(ProviderDatabase.AUTHORITY, getProvider().getAuthority());
        // Both sizes must be present, since unboxing a null fails here. For example, 4000×3000
        // stores 12000000.
        localProviderValues.put(ProviderDatabase.TOTAL_PIXELS_COLUMN,
                localProviderValues.getAsInteger(MediaStore.Images.Media.WIDTH)
                        * localProviderValues.getAsInteger(MediaStore.Images.Media.HEIGHT)
        );
        checkAndIncrementTransactionOps();
        // A row missing a NOT NULL column is not stored: SQLiteDatabase.replace returns -1 instead
        // of throwing.
        getWriteableDatabase().replace(ProviderDatabase.IMAGES_TABLE, null, localProviderValues);
    }

    private void checkAndIncrementTransactionOps() {
        if (mOperationCount > MAX_BATCH_SIZE) {
            commitTransaction();
        }
        // A transaction is opened by the first write after each commit, so it belongs to the
        // thread doing the writes.
        if (!getWriteableDatabase().inTransaction()) {
            getWriteableDatabase().beginTransaction();
        }
        mOperationCount++;
    }

    public final void deleteMediaItem(String id) {
        checkAndIncrementTransactionOps();
        // Removes every row with this _id under this data source's authority, across all accounts,
        // sizes and original flags.
        getWriteableDatabase().delete(ProviderDatabase.IMAGES_TABLE, "_id=? AND " + ProviderDatabase.AUTHORITY + "=?", new String[]{id, getProvider().getAuthority()});
    }

    public final SQLiteDatabase getReadableDatabase() {
        return mProviderDatabase.getReadableDatabase();
    }

    public final SQLiteDatabase getWriteableDatabase() {
        return mProviderDatabase.getWritableDatabase();
    }

    public void commitTransaction() {
        if (getWriteableDatabase().inTransaction()) {
            // Marking success before ending commits everything since the last commit, including
            // rows written before sync() threw.
            getWriteableDatabase().setTransactionSuccessful();
            getWriteableDatabase().endTransaction();
            notifyObserversThrottled(mHandler, mNotifyObserversRunnable);
        }
        mOperationCount = 0;
    }

    public static void notifyObserversThrottled(Handler handler, Runnable runnable) {
        // If the last call was more than 10 s ago, the notification is posted at once; otherwise
        // any pending one is replaced by one 10 s out. The time is updated on every call, so
        // commits at 0 s, 4 s and 8 s notify at 0 s and then once at 18 s.
        if ((System.currentTimeMillis() - sLastNotifyTime) > QUIET_NOTIFY_INTERVAL) {
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        } else {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, QUIET_NOTIFY_INTERVAL);
        }
        sLastNotifyTime = System.currentTimeMillis();
    }

    /**
     * Returns the text after the last slash, the query left out. That is empty when the URL ends
     * with "/" and null when the URL has no slash.
     */
    protected String getImageNameFromContentUrl(String url) {
        String name = null;
        // Drops the query before searching, so "a/b/photo.jpg?size=100" gives "photo.jpg".
        url = url.split("\\?")[0];
        int lastSlashIndex = url.lastIndexOf("/");
        if (lastSlashIndex != -1) {
            try {
                name = url.substring(lastSlashIndex + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return name;
    }
}
