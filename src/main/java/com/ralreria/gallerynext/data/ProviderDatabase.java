/*
 * Builds and opens the app's SQLite database, shared through one lazily created instance per
 * process. It holds accounts, per-account key/value settings, media rows and one album table per
 * data source type. onCreate drops and recreates the tables it owns and indexes the images table
 * on single columns and column groups. It then hands the connection to each grouping strategy for
 * its own SQL and adds a trigger that restamps last_updated. Settings, images and album rows
 * reference accounts with ON DELETE CASCADE, which SQLite enforces only after onOpen turns foreign
 * keys on.
 */
package com.ralreria.gallerynext.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProviderDatabase extends SQLiteOpenHelper {
    public static final String SETTINGS_TABLE = "settings";
    public static final String IMAGES_TABLE = "images";
    public static final String ALBUM_ID_COLUMN = "_id";
    public static final String ALBUM_TITLE_COLUMN = "title";
    public static final String ALBUM_LAST_UPDATE_COLUMN = "last_update";
    /**
     * This is the images column. It is distinct from the album tables' last_update above, and the
     * trigger in onCreate rewrites it.
     */
    public static final String LAST_UPDATED_COLUMN = "last_updated";
    public static final String TOTAL_PIXELS_COLUMN = "total_pixels";
    /**
     * Holds the hash from ProviderWrapper.addNormalizedId. Items whose cleaned title and capture
     * minute match get the same value, whichever source they come from.
     */
    public static final String NORMALIZED_ID = "normalized_id";
    public static final String IS_LOCAL_COLUMN = "local";
    public static final String AUTHORITY = "authority";
    public static final String ACCOUNT_ID = "account_id";
    public static final String COLUMN_CONTENT_URL = "content_url";
    public static final String COLUMN_IS_ORIGINAL = "is_original";
    public static final String COLUMN_HIDDEN = "hidden";
    private Context mContext;
    public static final String ACCOUNTS_TABLE = "accounts";
    public static final String ACCOUNT_NAME = "name";

    private static ProviderDatabase sInstance;

    private ProviderDatabase(Context context) {
        // Raising the version number makes SQLiteOpenHelper call onUpgrade on the next open, which
        // rebuilds the tables onCreate creates.
        super(context, "provider.db", null, 41);
        // Only the application context is kept, so the process-wide instance does not hold on to a
        // shorter-lived Activity or Service.
        mContext = context.getApplicationContext();
    }

    public static ProviderDatabase getInstance(Context context) {
        synchronized (ProviderDatabase.class) {
            if (sInstance == null) {
                sInstance = new ProviderDatabase(context);
            }
            return sInstance;
        }
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Each table is dropped before it is created, so this method also serves as the whole
        // upgrade path. Foreign keys are still off here, so dropping accounts ahead of the tables
        // that reference it cascades nothing.
        sqLiteDatabase.execSQL("drop table if exists " + ACCOUNTS_TABLE);
        String sql = "CREATE TABLE " + ACCOUNTS_TABLE + " (" +
                ACCOUNT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                AUTHORITY + " TEXT NOT NULL," +
                ACCOUNT_NAME + " TEXT);";
        sqLiteDatabase.execSQL(sql);

        sqLiteDatabase.execSQL("drop table if exists " + SETTINGS_TABLE);
        // Settings are keyed by (key, account_id), so each account has at most one value per key
        // and ProviderWrapper's replace overwrites it.
        sqLiteDatabase.execSQL(String.format("CREATE TABLE %s (key TEXT NOT NULL, %s INTEGER NOT NULL, value TEXT, PRIMARY KEY(key, %s), FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE);", SETTINGS_TABLE, ACCOUNT_ID, ACCOUNT_ID, ACCOUNT_ID, ACCOUNTS_TABLE, ACCOUNT_ID));

        sqLiteDatabase.execSQL("drop table if exists " + IMAGES_TABLE);
        ArrayList<String> schema = new ArrayList<String>();
        schema.add(ALBUM_ID_COLUMN + " TEXT NOT NULL");
        // The DATE_TAKEN default below is this expression times 1000. That matches MediaStore,
        // which keeps DATE_TAKEN in milliseconds and DATE_ADDED and DATE_MODIFIED in seconds.
        schema.add(MediaStore.Images.Media.DATE_ADDED + " DATETIME DEFAULT (strftime('%s', datetime('now','unixepoch', 'localtime')))");
        schema.add(MediaStore.Images.Media.DATE_MODIFIED + " DATETIME DEFAULT (strftime('%s', datetime('now','unixepoch', 'localtime')))");
        schema.add(MediaStore.Images.Media.DATE_TAKEN + " DATETIME DEFAULT (strftime('%s', datetime('now','unixepoch', 'localtime')) * 1000)");
        schema.add(MediaStore.Images.Media.MIME_TYPE + " TEXT");
        schema.add(MediaStore.Images.Media.TITLE + " TEXT NOT NULL");
        schema.add(MediaStore.Images.Media.ORIENTATION + " INTEGER");
        schema.add(MediaStore.Images.Media.BUCKET_ID + " TEXT");
        schema.add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " TEXT");
        schema.add(MediaStore.Images.Media.SIZE + " INTEGER");
        schema.add(MediaStore.Images.Media.LONGITUDE + " INTEGER");
        schema.add(MediaStore.Images.Media.LATITUDE + " INTEGER");
        schema.add(MediaStore.Files.FileColumns.MEDIA_TYPE + " INTEGER NOT NULL");
        schema.add(MediaStore.Images.Media.WIDTH + " INTEGER NOT NULL");
        schema.add(MediaStore.Images.Media.HEIGHT + " INTEGER NOT NULL");
        schema.add(IS_LOCAL_COLUMN + " INTEGER");
        schema.add(COLUMN_CONTENT_URL + " TEXT NOT NULL");
        schema.add(COLUMN_IS_ORIGINAL + " INTEGER");
        schema.add(COLUMN_HIDDEN + " INTEGER DEFAULT 0");
        schema.add(NORMALIZED_ID + " TEXT NOT NULL");
        schema.add(AUTHORITY + " TEXT NOT NULL");
        schema.add(ACCOUNT_ID + " INTEGER NOT NULL");
        schema.add("total_pixels INTEGER NOT NULL");
        // Defaults to the insert time in Unix seconds.
        schema.add("last_updated INTEGER NOT NULL DEFAULT (strftime('%s','now'))");
        // One media id can have several rows, one per original flag, size and account. For
        // example, a full-size original and a 1024×768 copy of the same _id are two rows, and
        // replace overwrites only the row with the matching key.
        schema.add(String.format("PRIMARY KEY(%s, %s, %s, %s, %s)", ALBUM_ID_COLUMN, COLUMN_IS_ORIGINAL, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, ACCOUNT_ID));
        schema.add(String.format("FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE", ACCOUNT_ID, ACCOUNTS_TABLE, ACCOUNT_ID));
        sql = "CREATE TABLE " + IMAGES_TABLE + " (";
        sqLiteDatabase.execSQL(sql + TextUtils.join(",", schema) + ");");
        ArrayList<String> indexable = new ArrayList<String>();
        indexable.add(MediaStore.Images.Media.DATE_TAKEN);
        indexable.add(AUTHORITY);
        indexable.add(ACCOUNT_ID);
        indexable.add(IS_LOCAL_COLUMN);
        indexable.add(COLUMN_HIDDEN);
        indexable.add(TOTAL_PIXELS_COLUMN);
        indexable.add(NORMALIZED_ID);
        indexable.add(LAST_UPDATED_COLUMN);
        indexable.add(ALBUM_ID_COLUMN);
        indexable.add(NORMALIZED_ID + "," + COLUMN_HIDDEN);
        indexable.add(NORMALIZED_ID + "," + COLUMN_HIDDEN + "," + AUTHORITY);
        for (String column : indexable) {
            // Commas become underscores in the index name, so "normalized_id,hidden" yields
            // normalized_id_hidden_index. The old indexes went away when the images table was
            // dropped, so these names do not collide.
            sqLiteDatabase.execSQL("CREATE INDEX " + column.replace(",", "_") + "_index on "
                    + IMAGES_TABLE + "(" + column + ");"
            );
        }

        Collection<GroupingStrategy> groupingStrategies =
                GroupManager.getInstance(mContext.getApplicationContext()).getGroupingStrategies();
        for (GroupingStrategy strategy : groupingStrategies) {
            // Strategies run after the images table and its indexes exist, so their SQL can refer
            // to them.
            strategy.execSQL(sqLiteDatabase);
        }
        // The trigger stamps every row that shares the old _id with the time in milliseconds. Its
        // own UPDATE does not fire it again, because SQLite leaves recursive triggers off by
        // default. Rows written with replace() are deleted and reinserted rather than updated, so
        // they do not fire it.
        sqLiteDatabase.execSQL("CREATE TRIGGER last_update_time_trigger "
                +" AFTER UPDATE ON "+IMAGES_TABLE+" FOR EACH ROW "
                +" BEGIN UPDATE "+IMAGES_TABLE+" "
                +" SET "+LAST_UPDATED_COLUMN+" = strftime('%s','now')*1000 "
                +" WHERE "+ALBUM_ID_COLUMN+" = old."+ALBUM_ID_COLUMN+";"
                + "   END;");
        ArrayList<String> albumSchema = new ArrayList<String>();
        albumSchema.add(ALBUM_ID_COLUMN + " TEXT NOT NULL");
        albumSchema.add(ALBUM_TITLE_COLUMN + " TEXT");
        albumSchema.add(ALBUM_LAST_UPDATE_COLUMN + " INTEGER");
        albumSchema.add(ACCOUNT_ID + " TEXT NOT NULL");
        albumSchema.add(String.format("FOREIGN KEY (%s) REFERENCES %s(%s) ON DELETE CASCADE", ACCOUNT_ID, ACCOUNTS_TABLE, ACCOUNT_ID));
        // Keyed by (_id, account_id), so ProviderWrapper.insertAlbumItem overwrites an album
        // already stored for that account.
        albumSchema.add(String.format("PRIMARY KEY(%s, %s)", ALBUM_ID_COLUMN, ACCOUNT_ID));

        Collection<DataSourceType> providers = DataSourceTypeManager.getProviders();
        for (DataSourceType dataSourceType : providers) {
            sqLiteDatabase.execSQL("drop table if exists " + dataSourceType.getAlbumTableName());
            sql = "CREATE TABLE " + dataSourceType.getAlbumTableName() + " (";
            sqLiteDatabase.execSQL(sql + TextUtils.join(",", albumSchema) + ");");
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Foreign keys are per connection in SQLite and off by default. Without this, the
            // cascades from accounts to settings, images and album rows would not run.
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabase sqLiteDatabase, int from, int to) {
        // The old and new versions are ignored. Every upgrade rebuilds from scratch and discards
        // the rows in the tables onCreate drops.
        onCreate(sqLiteDatabase);
    }
}
