/*
 * Sorts gallery media into named moments and attaches place details, all stored as extra columns
 * on the images table. execSQL adds those columns, a geocache table of resolved places, and a view
 * that merges rows sharing a normalized_id; the three query methods read that view, filtered by
 * the current data source. A content observer on the provider sends each change to MomentService,
 * whose single worker thread runs passes while requests are queued. Each pass applies relative
 * names, then month names, schedules a midnight rerun, and, when a geocoder exists, resolves
 * coordinates and copies places to nearby-in-time photos without coordinates. Every step that
 * changes rows notifies GROUPING_NOTIFICATION_URI.
 */
package com.ralreria.gallerynext.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.app.GalleryApp;
import com.ralreria.gallerynext.util.DateUtils;
import com.ralreria.gallerynext.util.ReverseGeocoder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Semaphore;

public class MomentGroupStrategy extends AbstractGroupingStrategy {

    public static final String TAG = MomentGroupStrategy.class.getSimpleName();
    /**
     * Name of the view created in execSQL and read by every query method, formed from the simple
     * class name plus a suffix.
     */
    private static final String VIEW = TAG + "_view";
    private static final boolean DEBUG = true;

    /**
     * Only dropped by execSQL; nothing here creates or reads it.
     */
    public static final String MOMENTS_TABLE = "moments";
    public static final String GEOCACHE_TABLE = "geocache";

    /**
     * Half-width of the time window used to link photos: a photo taken at time t matches others
     * taken from t-900000 to t+900000 milliseconds.
     */
    private static final long GROUP_TIME_CLAMP = (1000 * 60 * 15); // 15 minutes
    /**
     * Five minutes in milliseconds, so a pass that never releases still lets the device sleep
     * after that.
     */
    private static final int WAKE_LOCK_TIMEOUT = 5 * 60 * 1000;
    /**
     * Alias given to group_concat(authority) in the view, so a merged row lists every authority
     * holding a copy; the LIKE filters match against this list.
     */
    private static final String COLUMN_AUTHORITIES = "authorities";

    /**
     * Preference key for the time the last geocoding pass finished; addGeoCacheFromSimilar only
     * looks at rows updated after it.
     */
    private static final String KEY_LAST_UPDATE = "last-update-time";

    public static final Uri GROUPING_NOTIFICATION_URI =
            Uri.parse("content://com.ralreria.gallerynext.providers/grouping_finished");

    private ReverseGeocoder mReverseGeocoder;
    /**
     * Static so every instance and pass shares one lock, and acquire and release act on the same
     * object.
     */
    private static PowerManager.WakeLock sWakeLock;

    public MomentGroupStrategy(Context context) {
        super(context);
        // Created before the observer is registered, because any change notice can start a pass
        // that geocodes.
        mReverseGeocoder = new ReverseGeocoder(context);
        // regroup whenever the provider reports changes
        context.getContentResolver().registerContentObserver(
                ProviderWrapper.PROVIDER_NOTIFICATION_URI, false, mMediaContentObserver);
    }

    /**
     * Returns one row per bucket (moment_name|geocache_id), newest first, limited to rows that
     * already have a moment name.
     */
    @Override
    public GroupedItem getGroupedItemCursor(Context context) {
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();
        String selection;

        DataSourceType dst = DataSourceTypeManager.getDataSourceType(context);
        // For one data source, a merged row qualifies when its comma-joined authorities contain
        // that source's authority anywhere, hence the surrounding percent wildcards.
        if (dst == DataSourceType.TYPE_ALL) {
            selection = "moment_name IS NOT NULL";
        } else {
            selection = String.format("%s LIKE '%s%s%s' AND %s IS NOT NULL",
                    COLUMN_AUTHORITIES, "%", dst.getAuthority(), "%",
                    "moment_name");
        }

        // Grouping by the bucket expression collapses all photos of one moment at one place into a
        // single row.
        Cursor data = db.query(VIEW,
                getGroupedItemProjection(),
                selection, null,
                getGroupBucketProjection(),
                null,
                "DATETAKEN DESC");
        return new GroupedItem(data);
    }

    /**
     * Lists the photos of one bucket, optionally narrowed to images or videos, newest first.
     */
    @Override
    public GroupedPhotoItem getPhotoItemCursorForBucket(Context context,
            String bucket, GalleryLoader.MediaType mediaType) {
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();
        String mediaTypeSelection = "";

        // Each media type prefix ends with AND so it can sit directly before the shared selection;
        // with no filter the prefix stays empty.
        if (mediaType == GalleryLoader.MediaType.IMAGES_ONLY) {
            mediaTypeSelection = "media_type="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " AND ";
        } else if (mediaType == GalleryLoader.MediaType.VIDEOS_ONLY) {
            mediaTypeSelection = "media_type="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND ";
        }

        // The bucket argument binds to the single placeholder in buildSelection.
        Cursor data = db.query(VIEW, getProjectionForGroup(),
                mediaTypeSelection + buildSelection(context,
                DataSourceTypeManager.getDataSourceType(context)),
                new String[] { bucket }, null, null,
                "DATETAKEN DESC");
        // Asking for the count makes the SQLite cursor run the query now, on the calling thread,
        // rather than on first access.
        data.getCount();
        return new GroupedPhotoItem(data);
    }

    /**
     * Unlike the grouped query, this returns every merged row of every moment, with the bucket
     * expression included in the projection.
     */
    @Override
    public MediaInfoItem getMediaInfoCursorForStrategy(Context context) {
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();
        String selection = "moment_name IS NOT NULL";

        if (DataSourceTypeManager.getDataSourceType(context) != DataSourceType.TYPE_ALL) {
            selection += String.format(" AND %s LIKE '%s%s%s'",
                    COLUMN_AUTHORITIES, "%", DataSourceTypeManager.getDataSourceType(
                            context).getAuthority(), "%");
        }

        // Ordering by date and then by bucket keeps rows with the same timestamp in a stable
        // order.
        Cursor data = db.query(VIEW, MediaInfoItem.getProjection(getGroupBucketProjection()),
                selection, null, null, null, "DATETAKEN DESC" + ", "
                + getGroupBucketProjection());
        return new MediaInfoItem(data);
    }

    @Override
    public String getNameColumnProjection() {
        return "moment_name";
    }

    /**
     * Gives the place and region text shown under a moment, such as "A, B, C" with a pretty name
     * or "B, C" without; a NULL city or state makes the whole string NULL, since SQLite
     * concatenation with NULL yields NULL.
     */
    @Override
    public String getDescriptionColumnProjection() {
        return String.format("CASE WHEN %s IS NOT NULL THEN %s || ', ' || %s || ', ' || %s " +
                        "ELSE %s || ', ' || %s END",
                "pretty_name",
                "pretty_name", "city",
                "state",
                "city", "state");
    }

    /**
     * Bucket key that splits a moment by place: a moment with geocache 12 gives "name|12", and
     * photos not yet geocoded fall under "name|-1" because the column defaults to -1.
     */
    @Override
    public String getGroupBucketProjection() {
        return String.format("%s||'|'||%s",
                "moment_name",
                "geocache_id");
    }

    /**
     * Builds the schema this strategy needs; SQLite rejects ADD COLUMN for a column that already
     * exists, so this must run on an images table without these columns.
     */
    @Override
    public void execSQL(SQLiteDatabase sqLiteDatabase) {
        // The view is dropped first because it names columns of images, and it is recreated at the
        // end over the widened table.
        sqLiteDatabase.execSQL("DROP VIEW IF EXISTS " + VIEW);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + MOMENTS_TABLE);
        buildGeoCacheTable(sqLiteDatabase);

        sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;",
                "images", "moment_name"));
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS moment_name_index on images(moment_name);");

        // Defaults to -1 so the geocoding steps can select rows still waiting for a place with
        // geocache_id=-1.
        sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1;",
                "images", "geocache_id"));
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS geocache_id_index on images(geocache_id);");

        sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;",
                "images", "pretty_name"));
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS pretty_name_index on images(pretty_name);");

        sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;",
                "images", "city"));

        sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;",
                "images", "state"));

        sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;",
                "images", "country"));

        ArrayList<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add("date_added");
        columns.add("date_modified");
        columns.add("datetaken");
        columns.add("mime_type");
        columns.add("title");
        columns.add("orientation");
        columns.add("bucket_id");
        columns.add("bucket_display_name");
        columns.add("_size");
        columns.add("media_type");
        columns.add("width");
        columns.add("height");
        // Taking max of the flags means the merged row counts as local or original if any copy is.
        columns.add(String.format("max(%s) AS %s", "local",
                "local"));
        columns.add(String.format("max(%s) AS %s", "is_original",
                "is_original"));
        columns.add("hidden");
        columns.add("normalized_id");
        columns.add("authority");
        columns.add("account_id");
        columns.add("total_pixels");

        // Builds a per-item URL from normalized_id, the type (video when media_type is the
        // MediaStore video constant, image otherwise), the summed local flag, and datetaken.
        String contentUrl = String.format("'ion://%s/' || %s || '?type=' || %s || '&local=' || %s" +
                " || '&datetaken=' || %s as %s",
                "com.ralreria.gallerynext.all",
                "normalized_id",
                String.format("CASE WHEN %s=%s THEN 'video' ELSE 'image' END",
                        "media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                String.format("SUM(%s)", "local"),
                "datetaken",
                "content_url");
        columns.add(contentUrl);
        columns.add(String.format("group_concat(%s) AS %s",
                "authority", COLUMN_AUTHORITIES));
        columns.add(String.format("max(%s) AS %s", "longitude",
                "longitude"));
        columns.add(String.format("max(%s) AS %s", "latitude",
                "latitude"));
        // Max leaves -1 only when no copy has been geocoded.
        columns.add(String.format("max(%s) AS %s", "geocache_id",
                "geocache_id"));
        // Plain, non-aggregated columns take their values from one of the grouped rows, as SQLite
        // chooses.
        columns.add("pretty_name");
        columns.add("city");
        columns.add("state");
        columns.add("country");
        columns.add(String.format("max(%s) AS %s", "moment_name",
                "moment_name"));

        // Hidden rows are excluded here, and grouping by normalized_id turns copies of the same
        // item from several authorities into one row.
        String view = "CREATE VIEW " + VIEW + " AS SELECT " + TextUtils.join(",", columns) +
                " FROM images WHERE hidden=0 GROUP BY normalized_id ORDER BY " +
                "is_original DESC, " +
                "local DESC, " +
                "datetaken DESC;";

        sqLiteDatabase.execSQL(view);
    }

    /**
     * Shared by the bucket query; callers must supply exactly one argument for the bucket
     * placeholder.
     */
    private String buildSelection(Context context, DataSourceType dst) {
        String selection = "moment_name IS NOT NULL AND " +
                "bucket=?";

        if (dst != DataSourceType.TYPE_ALL) {
            // Reads the data source again from the context instead of the dst argument, so both
            // refer to the current setting only when the caller passed it in.
            selection += String.format(" AND %s LIKE '%s%s%s'", COLUMN_AUTHORITIES, "%",
                    DataSourceTypeManager.getDataSourceType(context).getAuthority(), "%");
        }

        return selection;
    }

    @Override
    public void preCacheGroups() {
        // Only forwards to the service, which decides whether to run.
        MomentService.preCacheGroup(mContext);
    }

    /**
     * Builds the geocache table and its indexes
     *
     * @param sqLiteDatabase The database to create the table in
     */
    private void buildGeoCacheTable(SQLiteDatabase sqLiteDatabase) {
        // create the table
        ArrayList<String> schema = new ArrayList<String>();
        // The autoincrement id becomes geocache_id on images rows.
        schema.add("_id INTEGER PRIMARY KEY AUTOINCREMENT");
        schema.add("pretty_name TEXT");
        schema.add("city TEXT");
        schema.add("state TEXT");
        schema.add("country TEXT");
        // Both coordinates are NOT NULL, so inserting a place without a location fails.
        schema.add("latitude INTEGER NOT NULL");
        schema.add("longitude INTEGER NOT NULL");

        String table = "CREATE TABLE IF NOT EXISTS " + GEOCACHE_TABLE + " (";
        table += (TextUtils.join(",", schema));
        table += ");";

        sqLiteDatabase.execSQL(table);

        ArrayList<String> indexables = new ArrayList<String>();
        indexables.add("latitude");
        indexables.add("longitude");

        for (String column : indexables) {
            // Index names come from the column name with commas replaced, giving latitude_index
            // and longitude_index.
            sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS " + column.replace(",", "_")
                    + "_index " + "on " + GEOCACHE_TABLE + "(" + column + ");");
        }
    }

    /**
     * Names each older calendar month that still has unnamed photos; runs after
     * updateRecentMoments so rows just cleared of relative names are picked up again.
     */
    private void generateMoments() {
        SQLiteDatabase db = ProviderDatabase.getInstance(mContext).getReadableDatabase();

        if (db != null) {
            int numRowsUpdated = 0;
            Cursor c = null;
            // Photos from the current month keep relative names, so only earlier ones are
            // considered here.
            long minThisMonth = DateUtils.getMinimumThisMonthTime();

            try {
                // Formats datetaken (milliseconds) as a local year-month key, so every photo of
                // one month shares one key.
                String monthPattern = "strftime('%Y-%m', datetime("
                        + "DATETAKEN/1000, 'unixepoch', 'localtime'))";
                String[] projection = {
                        monthPattern + " AS month",
                        "max(datetaken) AS datetaken"
                };
                // Only original, visible, unnamed rows decide which months need a name.
                String selection = "moment_name IS NULL AND "
                        + "datetaken < " + minThisMonth + " AND "
                        + "is_original=1 AND "
                        + "hidden=0";

                c = db.query("images", projection, selection,
                        null, monthPattern, null, "datetaken DESC");

                if (c != null) {
                    ContentValues values = new ContentValues();

                    while (c.moveToNext()) {
                        String month = c.getString(0);
                        long dateTaken = c.getLong(1);
                        // The newest datetaken of the month is passed as both ends of the range,
                        // so the name comes from that single time.
                        String momentName = DateUtils.makeMomentNameFromRange(mContext,
                                dateTaken, dateTaken);

                        values.put("moment_name", momentName);
                        // The update matches on the month key alone, so every images row in that
                        // month gets the name, including copies and hidden rows.
                        numRowsUpdated += db.update("images", values,
                                monthPattern + "=?", new String[] { month });
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            if (numRowsUpdated > 0) {
                mContext.getContentResolver().notifyChange(GROUPING_NOTIFICATION_URI, null);
            }
        }
    }

    /**
     * Applies the four relative names in order: today, yesterday, this week, this month. Each
     * update overwrites any other name, so a row inside more than one range ends with the name of
     * the last range that covers it.
     */
    private void updateRecentMoments() {
        //today
        String recentsName = mContext.getString(R.string.today);
        long recentsMinimum = DateUtils.getMinimumTodayTime();
        long recentsMaximum = DateUtils.getMaximumTodayTime();
        updateRecentMoments(recentsName, recentsMinimum, recentsMaximum);

        //yesterday
        String yesterdayName = mContext.getString(R.string.yesterday);
        long yesterdayMinimum = DateUtils.getMinimumYesterdayTime();
        long yesterdayMaximum = DateUtils.getMaximumYesterdayTime();
        updateRecentMoments(yesterdayName, yesterdayMinimum, yesterdayMaximum);

        //this week
        String thisWeekName = mContext.getString(R.string.this_week);
        long thisWeekMinimum = DateUtils.getMinimumThisWeekTime();
        long thisWeekMaximum = DateUtils.getMaximumThisWeekTime();
        updateRecentMoments(thisWeekName, thisWeekMinimum, thisWeekMaximum);

        //this month
        String thisMonthName = mContext.getString(R.string.this_month);
        long thisMonthMinimum = DateUtils.getMinimumThisMonthTime();
        long thisMonthMaximum = DateUtils.getMaximumThisMonthTime();
        updateRecentMoments(thisMonthName, thisMonthMinimum, thisMonthMaximum);

        // Runs last so rows that slipped out of this month lose their relative name in the same
        // pass.
        removeNonRecentMoments();
    }

    /**
     * Sets the name on rows within the inclusive range; rows already carrying this name are
     * skipped so they do not count as changes and trigger a needless notification.
     */
    private void updateRecentMoments(String name, long minimum, long maximum) {
        SQLiteDatabase db = ProviderDatabase.getInstance(mContext).getWritableDatabase();

        if (db != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("moment_name", name);

            int numRowsUpdated = db.update("images", contentValues,
                    String.format("%s >= %s AND %s <= %s AND (%s IS NULL OR %s !=?)",
                            "datetaken", minimum,
                            "datetaken", maximum,
                            "moment_name",
                            "moment_name"), new String[] {
                        name
                    });

            if (numRowsUpdated > 0) {
                mContext.getContentResolver().notifyChange(GROUPING_NOTIFICATION_URI, null);
            }
        }
    }

    /**
     * Clears the four relative names from rows taken before this month, so generateMoments (which
     * only picks rows with a NULL name) can give them a month name.
     */
    private void removeNonRecentMoments() {
        SQLiteDatabase db = ProviderDatabase.getInstance(mContext).getWritableDatabase();

        if (db != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.putNull("moment_name");

            long thisMonthMinimum = DateUtils.getMinimumThisMonthTime();
            // Comparing against the localized strings means rows named in another locale are not
            // cleared.
            int numRowsUpdated = db.update("images", contentValues,
                    String.format("%s < %s AND (%s = ? OR %s = ? OR %s = ? "
                                    + "OR %s = ?)",
                            "datetaken", thisMonthMinimum,
                            "moment_name",
                            "moment_name",
                            "moment_name",
                            "moment_name"),
                    new String[] {
                            mContext.getString(R.string.today),
                            mContext.getString(R.string.yesterday),
                            mContext.getString(R.string.this_week),
                            mContext.getString(R.string.this_month)
                    });

            if (numRowsUpdated > 0) {
                mContext.getContentResolver().notifyChange(GROUPING_NOTIFICATION_URI, null);
            }
        }
    }

    /**
     * Creates the partial wake lock once, then acquires it with a timeout only when not already
     * held, so repeated calls never stack holds.
     */
    private void acquireWakeLock() {
        if (sWakeLock == null) {
            final PowerManager pm = (PowerManager) mContext
                    .getSystemService(Context.POWER_SERVICE);
            sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }

        if (!sWakeLock.isHeld()) {
            sWakeLock.acquire(WAKE_LOCK_TIMEOUT);
        }
    }

    /**
     * Releasing only a held lock avoids the exception PowerManager raises on releasing an unheld
     * lock.
     */
    private void releaseWakeLock() {
        if (sWakeLock != null && sWakeLock.isHeld()) {
            sWakeLock.release();
        }
    }

    /**
     * False both with no geocoder object and when it reports no backing geocoder.
     */
    private boolean hasGeocoder() {
        return mReverseGeocoder != null && mReverseGeocoder.hasGeocoder();
    }

    private long getLastUpdateTimestamp() {
        // Stored in preferences named after the package; a first run reads 0, so every row updated
        // after the epoch qualifies.
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(),
                Context.MODE_PRIVATE);
        return prefs.getLong(KEY_LAST_UPDATE, 0);
    }

    private void setLastUpdateTimestamp(long timestamp) {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(),
                Context.MODE_PRIVATE);
        // Commit writes synchronously, so the time is saved before the pass ends.
        prefs.edit().putLong(KEY_LAST_UPDATE, timestamp).commit();
    }

    /**
     * Resolves a place for each visible row with coordinates and no geocache id, skipping rows
     * named today.
     */
    private void generateGeoCacheForPhotos() {
        SQLiteDatabase db = ProviderDatabase.getInstance(mContext).getWritableDatabase();
        int numRowsUpdated = 0;

        if (db != null) {
            Cursor c = null;

            try {
                // Because moment_name!=? is NULL for a NULL name, rows that have no moment yet are
                // also left out.
                String selection = "latitude IS NOT NULL AND "
                        + "longitude IS NOT NULL AND "
                        + "geocache_id=-1 AND "
                        + "hidden=0 AND "
                        + "moment_name!=?";
                c = db.query("images", MomentPhotoItem.getProjection(),
                        selection, new String[] { mContext.getString(R.string.today) },
                        null, null, "datetaken DESC");

                if (c != null) {
                    ReverseGeocoder.PrettyPlace prettyPlace;
                    MomentPhotoItem momentPhotoItem = new MomentPhotoItem(c);
                    double latitude;
                    double longitude;
                    ContentValues values = new ContentValues();

                    while (c.moveToNext()) {
                        latitude = momentPhotoItem.getLatitude();
                        longitude = momentPhotoItem.getLongitude();
                        // Each row triggers a cache lookup and, on a miss, a geocoder call, so
                        // this is the slow step of a pass.
                        prettyPlace = getPrettyPlace(latitude, longitude);

                        // A place without a stored geocache id is skipped, leaving the row at -1
                        // for a later pass.
                        if (prettyPlace != null && prettyPlace.getGeocacheId() != -1) {
                            values.put("geocache_id",
                                    prettyPlace.getGeocacheId());
                            values.put("pretty_name", prettyPlace.getName());
                            values.put("city", prettyPlace.getCity());
                            values.put("state", prettyPlace.getState());
                            values.put("country", prettyPlace.getCountry());

                            // Updating by normalized_id gives every copy of the same item the
                            // place, not just this row.
                            numRowsUpdated += db.update("images", values,
                                    "normalized_id=? AND "
                                            + "moment_name!=?",
                                    new String[] {
                                            momentPhotoItem.getNormalizedId(),
                                            mContext.getString(R.string.today)
                                    });
                        }
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            if (numRowsUpdated > 0) {
                mContext.getContentResolver().notifyChange(GROUPING_NOTIFICATION_URI, null);
            }
        }
    }

    /**
     * Gives photos without coordinates the place of the closest geotagged photo taken within 15
     * minutes of them, and spreads that place to their other ungeocoded neighbours in the same
     * window.
     */
    private void addGeoCacheFromSimilar() {
        SQLiteDatabase db = ProviderDatabase.getInstance(mContext).getReadableDatabase();
        int numRowsUpdated = 0;

        if (db != null) {
            Cursor c = null;

            try {
                ArrayList<String> processed = new ArrayList<String>();
                // Only rows updated since the last finished geocoding pass are examined, which
                // keeps repeated passes short.
                String selection = "geocache_id=-1 AND "
                        + "latitude IS NULL AND "
                        + "longitude IS NULL AND "
                        + "is_original=1 AND "
                        + "last_updated>? AND "
                        + "hidden=0 AND "
                        + "moment_name!=?";
                long sinceLastUpdate = getLastUpdateTimestamp();
                // Grouping by normalized_id yields one candidate per item even when it has several
                // copies.
                c = db.query("images",
                        MomentPhotoItem.getProjection(), selection, new String[] {
                        String.valueOf(sinceLastUpdate), mContext.getString(R.string.today)
                }, "normalized_id", null,
                        "datetaken DESC");

                if (c != null) {
                    final MomentPhotoItem momentPhotoItem = new MomentPhotoItem(c);
                    List<MomentPhotoItem.MomentPhotoHolder> holders = momentPhotoItem.getMomentPhotos();
                    MomentPhotoItem.MomentPhotoHolder candidate;

                    for (MomentPhotoItem.MomentPhotoHolder holder : holders) {
                        // Items already updated as someone's neighbour are skipped so they are not
                        // looked up again.
                        if (processed.contains(holder.getNormalizedId())) {
                            continue;
                        }

                        // Nearest geotagged photo in time, or null when the 15 minute window has
                        // none.
                        candidate = findSimilarWithGeo(holder);

                        if (candidate != null) {
                            // The holder is added to its own neighbour list because
                            // findSimilarWithOutGeo excludes it.
                            List<String> keys = findSimilarWithOutGeo(holder);
                            keys.add(holder.getNormalizedId());
                            processed.addAll(findSimilarWithOutGeo(holder));
                            numRowsUpdated += addGeoCacheToItems(candidate, keys.toArray(
                                    new String[keys.size()]));
                        }
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            if (numRowsUpdated > 0) {
                mContext.getContentResolver().notifyChange(GROUPING_NOTIFICATION_URI, null);
            }
        }
    }

    /**
     * Copies the geocached holder's place onto each given normalized_id and returns the total rows
     * changed; it does nothing and returns 0 when the holder has no geocache id or items is null.
     */
    private int addGeoCacheToItems(MomentPhotoItem.MomentPhotoHolder geocachedHolder, String... items) {
        int numRowsUpdated = 0;

        if (geocachedHolder != null && geocachedHolder.getGeoCacheId() != -1 && items != null) {
            SQLiteDatabase db = ProviderDatabase.getInstance(mContext).getWritableDatabase();

            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("geocache_id", geocachedHolder.getGeoCacheId());
                values.put("pretty_name", geocachedHolder.getPrettyName());
                values.put("city", geocachedHolder.getCity());
                values.put("state", geocachedHolder.getState());
                values.put("country", geocachedHolder.getCountry());

                for (String key : items) {
                    // The geocache_id=-1 condition leaves rows that already have a place
                    // untouched.
                    numRowsUpdated += db.update("images",
                            values, "normalized_id=? AND "
                                    + "geocache_id=-1",
                            new String[] {
                                    key
                            });
                }
            }
        }

        return numRowsUpdated;
    }

    /**
     * Returns the normalized ids of ungeocoded, original, visible rows within 15 minutes of the
     * holder, nearest first; never null, empty when none match.
     */
    private List<String> findSimilarWithOutGeo(MomentPhotoItem.MomentPhotoHolder holder) {
        ArrayList<String> keys = null;
        SQLiteDatabase db = ProviderDatabase.getInstance(mContext).getReadableDatabase();

        if (db != null) {
            Cursor c = null;

            try {
                // Ordering by the absolute time difference puts the closest photo first; for a
                // holder at t, a photo at t+60000 ranks before one at t-120000.
                String orderBy = String.format("abs(%s - %s)",
                        "datetaken", holder.getDateTaken());
                String dateRange = String.format("%s >= %s AND %s <= %s",
                        "datetaken",
                        holder.getDateTaken() - GROUP_TIME_CLAMP,
                        "datetaken",
                        holder.getDateTaken() + GROUP_TIME_CLAMP);
                String selection = "normalized_id!=? AND " + dateRange
                        + " AND geocache_id=-1 AND "
                        + "is_original=1 AND "
                        + "hidden=0 AND "
                        + "moment_name!=?";
                c = db.query("images", MomentPhotoItem.getProjection(),
                        selection, new String[] { holder.getNormalizedId(),
                        mContext.getString(R.string.today) }, null, null, orderBy);

                if (c != null) {
                    MomentPhotoItem item = new MomentPhotoItem(c);

                    if (item.getCount() > 0) {
                        keys = new ArrayList<String>();

                        while (item.moveToNext()) {
                            keys.add(item.getNormalizedId());
                        }
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        if (keys == null) {
            keys = new ArrayList<String>(0);
        }

        return keys;
    }

    /**
     * Same window and filters as findSimilarWithOutGeo, but requires a geocache id and keeps only
     * the single closest row.
     */
    private MomentPhotoItem.MomentPhotoHolder findSimilarWithGeo(MomentPhotoItem.MomentPhotoHolder holder) {
        SQLiteDatabase db = ProviderDatabase.getInstance(mContext).getReadableDatabase();
        MomentPhotoItem.MomentPhotoHolder similarHolder = null;

        if (db != null) {
            Cursor c = null;

            try {
                String orderBy = String.format("abs(%s - %s)",
                        "datetaken", holder.getDateTaken());
                String dateRange = String.format("%s >= %s AND %s <= %s",
                        "datetaken",
                        holder.getDateTaken() - GROUP_TIME_CLAMP,
                        "datetaken",
                        holder.getDateTaken() + GROUP_TIME_CLAMP);
                String selection = "normalized_id!=? AND " + dateRange
                        + " AND geocache_id!=-1 AND "
                        + "is_original=1 AND "
                        + "hidden=0 AND "
                        + "moment_name!=?";
                c = db.query("images", MomentPhotoItem.getProjection(),
                        selection, new String[] { holder.getNormalizedId(),
                        mContext.getString(R.string.today) }, null, null, orderBy, "1");

                if (c != null) {
                    similarHolder = new MomentPhotoItem(c).getMomentPhoto();
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return similarHolder;
    }

    /**
     * Preforms a reverse geocoding lookup
     *
     * @param latitude The latitude
     * @param longitude The longitude
     * @return The pretty place at the latitude and longitude
     */
    private ReverseGeocoder.PrettyPlace getPrettyPlace(double latitude, double longitude) {
        // A set with one point averages to that point, so both overloads share one lookup path.
        ReverseGeocoder.SetLatLong latLons = new ReverseGeocoder.SetLatLong();
        latLons.addLatLong(latitude, longitude);

        return getPrettyPlace(latLons);
    }

    /**
     * Preforms a reverse geocoding lookup
     *
     * @param setLatLong The SetLatLong containing a list a lat/longs
     * @return The pretty place for the given lat/longs
     */
    private ReverseGeocoder.PrettyPlace getPrettyPlace(ReverseGeocoder.SetLatLong setLatLong) {
        // The cache lookup uses the average of all points, while the geocoder on a miss receives
        // the whole set.
        ReverseGeocoder.LatLong avgLatLon = setLatLong.getAverageLatLong();

        GeoCacheItem.GeoCacheHolder cacheHit = lookupLocation(avgLatLon.latitude,
                avgLatLon.longitude);

        if (cacheHit != null) {
            // A cache hit is rebuilt from the stored row, carrying its geocache id so callers can
            // copy it onto images.
            return new ReverseGeocoder.PrettyPlace(cacheHit.getId(), cacheHit.getName(),
                    cacheHit.getCity(), cacheHit.getState(), cacheHit.getCountry(),
                    cacheHit.getLatitude(), cacheHit.getLongitude());
        }

        return generatePrettyPlace(setLatLong);
    }

    /**
     * Attempts to generate and store a pretty place object from the ReverseGeocoder
     *
     * @param setLatLong The set lat/lon
     * @return The Pretty Place
     */
    private ReverseGeocoder.PrettyPlace generatePrettyPlace(ReverseGeocoder.SetLatLong setLatLong) {
        // complete miss. Generate the place via the ReverseGeocoder
        ReverseGeocoder.PrettyPlace prettyPlace = mReverseGeocoder.makePrettyPlace(setLatLong);

        if (prettyPlace != null) {
            // Only places the geocoder actually returned are cached.
            prettyPlace = cachePrettyPlace(prettyPlace);
        }

        return prettyPlace;
    }

    /**
     * Caches valid pretty places. If null or invalid it will just return the prettyPlace
     * given to this method
     *
     * @param prettyPlace The pretty place to cache
     * @return A Pretty Place that can be parsed to get the geocache id.
     */
    private ReverseGeocoder.PrettyPlace cachePrettyPlace(ReverseGeocoder.PrettyPlace prettyPlace) {
        // cache the info
        if (prettyPlace != null && prettyPlace.isValid()) {
            // Invalid places are never stored and are returned as given.
            SQLiteDatabase db = ProviderDatabase.getInstance(mContext).getReadableDatabase();

            if (db != null) {
                ContentValues values = new ContentValues();
                if (prettyPlace.hasName()) {
                    values.put("pretty_name", prettyPlace.getName());
                }

                values.put("city", prettyPlace.getCity());
                values.put("state", prettyPlace.getState());
                values.put("country", prettyPlace.getCountry());

                if (prettyPlace.hasLocation()) {
                    values.put("latitude", prettyPlace.getLatitude());
                    values.put("longitude", prettyPlace.getLongitude());
                }

                // SQLiteDatabase.insert returns -1 on failure, which includes a place without a
                // location violating the NOT NULL coordinates.
                long id = db.insert(GEOCACHE_TABLE, null, values);

                if (id != -1) {
                    // wrap the object
                    prettyPlace = new ReverseGeocoder.PrettyPlace(id, prettyPlace);
                }
            }
        }

        return prettyPlace;
    }

    /**
     * Returns the first cached place whose coordinates fall inside the rectangle around the given
     * point, or null when none is found; the rectangle's size comes from LatLonRect.
     */
    private GeoCacheItem.GeoCacheHolder lookupLocation(double latitude, double longitude) {
        Cursor c = null;
        SQLiteDatabase db = ProviderDatabase.getInstance(mContext).getReadableDatabase();
        ReverseGeocoder.LatLonRect rect = new ReverseGeocoder.LatLonRect(latitude, longitude);

        if (db != null) {
            String selection = String.format("%s >= %s AND %s <= %s AND %s >= %s AND %s <= %s",
                    "latitude", rect.getMinLatitude(),
                    "latitude", rect.getMaxLatitude(),
                    "longitude", rect.getMinLongitude(),
                    "longitude", rect.getMaxLongitude());

            try {
                // Limit 1 takes whichever matching row SQLite returns first, with no ordering by
                // distance.
                c = db.query(GEOCACHE_TABLE, GeoCacheItem.getProjection(), selection, null,
                        null, null, null, "1");

                if (c != null) {
                    GeoCacheItem item = new GeoCacheItem(c);
                    return item.getGeoCache();
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return null;
    }

    /**
     * A Handler built with no arguments binds to the constructing thread's Looper, so the strategy
     * must be created on a thread that has one.
     */
    private final ContentObserver mMediaContentObserver =
            new ContentObserver(new Handler()) {

                @Override
                public void onChange(boolean selfChange) {
                    preCacheGroups();
                }

            };

    /**
     * Started-only service that runs grouping passes on its own worker thread, one thread at a
     * time.
     */
    public static class MomentService extends Service {
        private static final String TAG = MomentService.class.getSimpleName();
        /**
         * Counts requests not yet covered by a pass; it starts at 0 and each start command adds
         * one.
         */
        Semaphore queueCounter = new Semaphore(0);

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        public static void preCacheGroup(Context context) {
            // No pass is started until the initial-sync flag in the GalleryApp.TAG preferences is
            // true, so changes during the first sync do nothing here.
            SharedPreferences prefs = context.getSharedPreferences(GalleryApp.TAG,
                    Context.MODE_PRIVATE);
            boolean initialSyncCompleted = prefs.getBoolean("initial-sync", false);

            if (initialSyncCompleted) {
                Intent serviceIntent = new Intent(context, MomentService.class);
                context.startService(serviceIntent);
            }
        }

        @Override
        public synchronized int onStartCommand(final Intent intent, int flags, int startId) {
            queueCounter.release(); // Increase queueCounter, queue the incoming intent

            // Exactly one permit means no worker was running, so a new thread is started; with
            // more, the running worker will see the extra requests. For example, two starts during
            // a pass raise permits to 3, and that worker runs again.
            if (queueCounter.availablePermits() == 1) {
                new Thread() {
                    public void run() {
                        onHandleIntent(intent);
                    }
                }.start();
            }

            // START_STICKY asks the system to recreate the service if it is killed while started.
            return START_STICKY;
        }

        protected void onHandleIntent(Intent intent) {
            android.os.Process.setThreadPriority(android.os.Process
                    .THREAD_PRIORITY_BACKGROUND);

            int queueSize;
            long startTime;

            // Each pass covers every request counted at its start.
            while ((queueSize = queueCounter.availablePermits()) != 0) {
                startTime = System.currentTimeMillis();

                if (DEBUG) {
                    Log.v(TAG, "Grouping moments");
                }

                // The running strategy instance is fetched by TAG, so the wake lock and geocoder
                // belong to the registered strategy.
                MomentGroupStrategy momentGroupStrategy = (MomentGroupStrategy)
                        GroupManager.getInstance(getApplicationContext())
                        .getGroupingStrategy(MomentGroupStrategy.TAG);

                momentGroupStrategy.acquireWakeLock();
                // Relative names must be set and cleared before month names so rows leaving this
                // month are unnamed when generateMoments looks for NULL names.
                momentGroupStrategy.updateRecentMoments();
                momentGroupStrategy.generateMoments();

                Intent groupServiceIntent = new Intent(getApplicationContext(), MomentService.class);
                // Each pass reschedules the midnight run, so relative names move forward a day
                // even without media changes.
                scheduleMomentsRegroup(getApplicationContext(), groupServiceIntent);

                if (DEBUG) {
                    Log.v(TAG, "Moment grouping done in "
                            + (System.currentTimeMillis() - startTime)
                            + "ms");
                }

                // perform reverse geocoding if available
                if (momentGroupStrategy.hasGeocoder()) {
                    if (DEBUG) {
                        Log.v(TAG, "Generating geocache");
                    }

                    momentGroupStrategy.generateGeoCacheForPhotos();

                    if (DEBUG) {
                        Log.v(TAG, "Geocaching done in "
                                + (System.currentTimeMillis() - startTime)
                                + "ms");
                    }

                    startTime = System.currentTimeMillis();

                    if (DEBUG) {
                        Log.v(TAG, "Adding geocache to similar");
                    }

                    momentGroupStrategy.addGeoCacheFromSimilar();
                    // Set after the similar step so the next pass only looks at rows updated since
                    // now; it stays unchanged when no geocoder is present.
                    momentGroupStrategy.setLastUpdateTimestamp(System.currentTimeMillis());

                    if (DEBUG) {
                        Log.v(TAG, "Similar geocaching done in "
                                + (System.currentTimeMillis() - startTime)
                                + "ms");
                    }
                } else {
                    if (DEBUG) {
                        Log.v(TAG, "No geocoder present. Skipping");
                    }
                }

                // Released before the permit bookkeeping, so a following pass acquires the lock
                // again.
                momentGroupStrategy.releaseWakeLock();

                try {
                    // Consumes only the permits counted before this pass, so requests queued
                    // during the pass keep the loop alive. With none left the worker stops under
                    // the lock onStartCommand holds, so no request starts a second worker in
                    // between.
                    synchronized (this) {
                        queueCounter.acquire(queueSize); // Decrease the counter
                        if (queueCounter.availablePermits() == 0) {
                            break;
                        }
                    }
                } catch (InterruptedException iex) {
                    // shouldn't happen
                }
            }

            // Stops only after the loop breaks with no queued requests.
            stopSelf();
        }

        /**
         * Sets an RTC_WAKEUP alarm that restarts this service at the start of the next day;
         * seconds are zeroed but milliseconds are kept from now.
         */
        private void scheduleMomentsRegroup(Context context, Intent groupMomentsIntent) {
            // regroup at the next midnight
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.add(Calendar.DATE, 1);

            long targetTriggerTime = calendar.getTimeInMillis();
            // Request code 0 and FLAG_CANCEL_CURRENT replace any earlier pending intent for this
            // service, so only one midnight alarm stays set.
            PendingIntent retryPendingIntent = PendingIntent.getService(context, 0,
                    groupMomentsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            alarmManager
                    .set(AlarmManager.RTC_WAKEUP, targetTriggerTime, retryPendingIntent);
        }
    }

}
