/*
 * Assigns a place name to images and serves cursors that group images by that name and by local
 * month. A content notification or preCacheGroups starts PreCacheService, whose worker thread runs
 * syncCache under a wake lock. syncCache loads images whose location_name is still NULL, clusters
 * those with valid coordinates by k-means and names each cluster through ReverseGeocoder. It then
 * writes the names to the images table in one transaction. Clusters without a name join the images
 * without coordinates under the unknown-location label. The list fields are per-pass scratch state
 * and are cleared at the start of each sync.
 */
package com.ralreria.gallerynext.data;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.FloatMath;
import android.util.Log;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.util.GalleryUtils;
import com.ralreria.gallerynext.util.ReverseGeocoder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class EventGroupStrategy extends AbstractGroupingStrategy {

    public static final String TAG = EventGroupStrategy.class.getSimpleName();
    /**
     * Label from resources for images with no usable location; it is written into location_name
     * and hidden again by formatSubTitle.
     */
    private String mNoLocationString;

    /**
     * Bounds on the number of clusters kMeans tries; MAX_GROUPS also sizes its center and sum
     * buffers.
     */
    private static final int MIN_GROUPS = 1;
    private static final int MAX_GROUPS = 30;
    private static final int MAX_ITERATIONS = 10;
    /**
     * kMeans stops iterating once the total distance changes by less than 1% between passes, or
     * after MAX_ITERATIONS passes.
     */
    private static final float STOP_CHANGE_RATIO = 0.01f;

    private static final boolean DEBUG = true;

    /**
     * Index-aligned: mPoints[i] holds mWithLatLong[i]'s coordinates in radians, so the cluster
     * index kMeans returns for point i applies directly to item i.
     */
    private final ArrayList<Item> mWithLatLong = new ArrayList<Item>();
    private final ArrayList<Item> mWithoutLatLong = new ArrayList<Item>();
    private final ArrayList<Point> mPoints = new ArrayList<Point>();

    /**
     * Also index-aligned: mNames[i] is the location name written for every item in mGroups[i].
     */
    private ArrayList<ArrayList<Item>> mGroups = new ArrayList<ArrayList<Item>>();
    private ArrayList<String> mNames = new ArrayList<String>();

    /**
     * Five minutes in milliseconds; the wake lock lapses on its own after this, even if a sync is
     * still running.
     */
    private static final int WAKE_LOCK_TIMEOUT = 5 * 60 * 1000;
    /**
     * Static, so one partial wake lock is shared by every instance of the strategy; it is created
     * lazily on first use.
     */
    private static PowerManager.WakeLock sWakeLock;

    private ReverseGeocoder mReverseGeocoder;

    /**
     * Runs syncCache passes on a background thread and coalesces start requests: any number of
     * requests that arrive during a pass are served by one further pass, and the service stops
     * itself once none are pending.
     */
    public static class PreCacheService extends Service {
        private static final String TAG = PreCacheService.class.getSimpleName();

        /**
         * Counts start requests not yet covered by a finished sync; onStartCommand adds one permit
         * per request and the worker removes the ones each pass has served.
         */
        Semaphore queueCounter = new Semaphore(0);

        @Override
        public IBinder onBind(Intent intent) {
            // Started only through startService, never bound.
            return null;
        }

        public static void preCacheGroup(Context context) {
            Intent intent = new Intent(context, PreCacheService.class);
            context.startService(intent);
        }

        /**
         * Synchronized so the permit check here and the worker's final acquire-and-check cannot
         * interleave. A count of exactly 1 after release means no worker is running, so one is
         * started. For example, request A gives 1 and starts a worker; requests B and C during its
         * sync give 2 and 3 and start none; the worker later serves B and C in a single extra
         * pass.
         */
        @Override
        public synchronized int onStartCommand(final Intent intent, int flags, int startId) {
            queueCounter.release();
            if (queueCounter.availablePermits()==1) {
                new Thread() {
                    @Override
                    public void run() {
                        onHandleIntent();
                    }
                }.start();
            }

            // START_STICKY asks the system to recreate the service if its process is killed while
            // it is started.
            return START_STICKY;
        }

        /**
         * Worker loop: each pass snapshots the pending count, syncs once under the wake lock, then
         * subtracts that snapshot and repeats while requests remain.
         */
        protected void onHandleIntent() {
            while (true) {
                // Snapshot taken before the sync, so requests arriving later are not counted as
                // served by this pass.
                int semaphoreValue = queueCounter.availablePermits();
                if (semaphoreValue==0) {
                    break; // We're done.
                }
                long t1 = System.currentTimeMillis();
                if (DEBUG) Log.v(TAG, "syncing event cache");

                // Uses the strategy instance registered with GroupManager under TAG, so the sync
                // works on that instance's lists and reverse geocoder.
                EventGroupStrategy strategy =
                        (EventGroupStrategy) GroupManager.getInstance(getApplicationContext()).getGroupingStrategy(EventGroupStrategy.TAG);
                // The wake lock keeps the CPU awake through the clustering, geocoding and database
                // writes of syncCache.
                strategy.acquireWakeLock();
                strategy.syncCache();
                if (DEBUG) {
                    Log.v(TAG, "Event cache done in " +
                            (System.currentTimeMillis() - t1) + "ms");
                }
                strategy.releaseWakeLock();
                try {
                    // Consumes only the snapshotted permits. Requests that arrived during this
                    // sync stay counted and trigger one more pass. With none left the worker stops
                    // under the lock onStartCommand holds, so no request starts a second worker
                    // in between.
                    synchronized (this) {
                        queueCounter.acquire(semaphoreValue);
                        if (queueCounter.availablePermits()==0) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    // eat the interrupted exception.  We'll just start again if it happens
                }
            }
            // Reached only after the pending count has dropped to zero, since both breaks require
            // it.
            stopSelf();
        }
    }

    /**
     * Column this strategy adds to the images table in execSQL and groups on.
     */
    public interface EventGroupColumns {
        String LOCATION_NAME = "location_name";
    }

    /**
     * Field initializers, including the observer and its Handler, have already run on this thread.
     * Registering here means each notification on PROVIDER_NOTIFICATION_URI queues a sync through
     * preCacheGroups.
     */
    public EventGroupStrategy(Context context) {
        super(context);
        mReverseGeocoder = new ReverseGeocoder(context);
        mNoLocationString = context.getString(R.string.location_unknown);
        context.getContentResolver().registerContentObserver(ProviderWrapper.PROVIDER_NOTIFICATION_URI, false, mMediaContentObserver);
    }

    /**
     * Builds one row per location name and local calendar month from unique_images, with columns
     * from getGroupedListProjection; GroupItem reads these rows.
     */
    @Override
    public GroupItem getGroupItemCursor(Context context) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("unique_images");
        builder.setProjectionMap(getGroupedListProjection());
        String selection = null;
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();
        DataSourceType dataSourceType = DataSourceTypeManager.getDataSourceType(context);
        // Outside TYPE_ALL, keeps only rows whose authorities text contains the current source's
        // authority, using LIKE with % on both sides.
        if (dataSourceType != DataSourceType.TYPE_ALL) {
            selection = String.format("%s LIKE '%s%s%s'",
                    "authorities", "%",
                    DataSourceTypeManager.getDataSourceType(context).getAuthority(), "%");
        }

        // DATETAKEN is in milliseconds, hence the division by 1000 for unixepoch. The same two
        // parts joined by '|' form the bucket column, so a group row's bucket selects exactly its
        // images in getGroupCursor.
        String groupBy = EventGroupColumns.LOCATION_NAME + ", "
                + "strftime(\'%Y-%m\', datetime(DATETAKEN/1000, \'unixepoch\', \'localtime\'))";
        Cursor data = builder.query(db, null, selection, null, groupBy, null,
                "DATETAKEN DESC");
        // getCount makes the cursor run the query and fill its window now, on the calling thread,
        // rather than on first access.
        data.getCount();
        // The cursor watches the provider notification URI, which cacheItem notifies after writing
        // names.
        data.setNotificationUri(context.getContentResolver(), ProviderWrapper.PROVIDER_NOTIFICATION_URI);

        return new GroupItem(data);
    }

    /**
     * Returns the images of one group row. The bucket argument is the location-name and year-month
     * string from the bucket column and binds to buildSelection's bucket=? placeholder.
     */
    @Override
    public PhotoItem getGroupCursor(Context context, String bucket) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("unique_images");
        builder.setProjectionMap(getGroupedProjection());
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();
        DataSourceType dataSourceType = DataSourceTypeManager.getDataSourceType(context);
        String selection = buildSelection(context, dataSourceType);
        Cursor data = builder.query(db, null, selection, new String[]{bucket}, null, null, "DATETAKEN DESC");
        data.setNotificationUri(context.getContentResolver(), ProviderWrapper.PROVIDER_NOTIFICATION_URI);
        data.getCount();

        return new PhotoItem(data);
    }

    /**
     * The unique_images view is dropped first and rebuilt last from ProviderDatabase's statement
     * with location_name passed in, so the view can expose the new column.
     */
    @Override
    public void execSQL(SQLiteDatabase sqLiteDatabase) {
        // Set up the location name column, its index and the unique images view
        sqLiteDatabase.execSQL("DROP VIEW IF EXISTS unique_images");
        // The new column is NULL for every existing row, which is what buildListsForProviders
        // selects, so all existing images are picked up by the next sync.
        sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;", "images", EventGroupColumns.LOCATION_NAME));
        sqLiteDatabase.execSQL("CREATE INDEX location_name_index on images(" + EventGroupColumns.LOCATION_NAME + ");");
        String updateUniqueView = ProviderDatabase.getInstance(mContext).buildUniqueViewStatement(EventGroupColumns.LOCATION_NAME);
        sqLiteDatabase.execSQL(updateUniqueView);
    }

    /**
     * Always filters on bucket=? and adds the same authority substring filter as
     * getGroupItemCursor outside TYPE_ALL; the caller must supply exactly one bind argument.
     */
    private String buildSelection(Context context, DataSourceType dataSourceType) {
        String selection = "bucket=?";
        if (dataSourceType != DataSourceType.TYPE_ALL) {
            selection += String.format(" AND %s LIKE '%s%s%s'",
                    "authorities", "%",
                    DataSourceTypeManager.getDataSourceType(context).getAuthority(), "%");
        }
        return selection;
    }

    @Override
    public String getStrategyName() {
        return TAG;
    }

    @Override
    public void preCacheGroups() {
        PreCacheService.preCacheGroup(mContext);
    }

    /**
     * The name column is either MM/dd/yyyy or two such dates joined by '-'; these formatters parse
     * it and reformat it for display.
     */
    private static final SimpleDateFormat DATE_INPUT_FORMATTER = new SimpleDateFormat("MM/dd/yyyy");
    private static final SimpleDateFormat SINGLE_DATE_OUTPUT_FORMATTER = new SimpleDateFormat("MMM d, yyyy");
    private static final SimpleDateFormat BEGINNING_DATE_RANGE_OUTPUT_FORMATTER = new SimpleDateFormat("MMM d");
    /**
     * Formats only the day and year of the range end after a literal ' - ', so the only month
     * shown is the start date's.
     */
    private static final SimpleDateFormat END_DATE_RANGE_OUTPUT_FORMATTER = new SimpleDateFormat(" - d, yyyy");
    /**
     * One part becomes 'MMM d, yyyy' and two parts become 'MMM d - d, yyyy'; any other part count
     * returns the title unchanged.
     */
    @Override
    public String formatTitle(Activity context, String title) {
        if (title != null) {
            try {
                // Splitting on '-' works because MM/dd/yyyy itself contains no '-'.
                String[] dates = title.split("-");
                if (dates.length == 1) {
                    Date date1 = DATE_INPUT_FORMATTER.parse(dates[0]);
                    title = SINGLE_DATE_OUTPUT_FORMATTER.format(date1);
                } else if (dates.length == 2) {
                    Date date1 = DATE_INPUT_FORMATTER.parse(dates[0]);
                    Date date2 = DATE_INPUT_FORMATTER.parse(dates[1]);
                    title = String.format("%s%s", BEGINNING_DATE_RANGE_OUTPUT_FORMATTER.format(date1), END_DATE_RANGE_OUTPUT_FORMATTER.format(date2));

                }
            } catch (ParseException e) {
                // When a part does not parse as MM/dd/yyyy, the error is logged and the title is
                // returned unchanged, because it is reassigned only after every parse succeeds.
                Log.e(TAG, e.toString());
            }
        }
        return title;
    }

    /**
     * Shows no subtitle for the unknown-location label, which syncCache stores in location_name
     * for images without a named place.
     */
    @Override
    public String formatSubTitle(Activity context, String subtitle) {
        return mNoLocationString.equals(subtitle) ? "" : subtitle;
    }

    /**
     * The strategy instance is reused across syncs, so each pass must start with all scratch lists
     * empty.
     */
    private void clearItems() {
        mWithLatLong.clear();
        mWithoutLatLong.clear();
        mPoints.clear();
        mGroups.clear();
        mNames.clear();
    }

    /**
     * A pass loads unnamed images, clusters and names them, then pairs each group's name with its
     * items' normalized_id; this loop depends on mGroups and mNames staying index-aligned.
     */
    private void syncCache() {
        clearItems();
        buildListsForProviders();
        buildGroups();
        ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
        for (int i = 0; i != mGroups.size(); ++i) {
            String name = mNames.get(i);
            for (Item item : mGroups.get(i)) {
                ContentValues values = new ContentValues();
                values.put(EventGroupColumns.LOCATION_NAME, name);
                // normalized_id is the key cacheItem matches on; the update also writes it back
                // with its own value.
                values.put("normalized_id", item.normalizedId);
                contentValues.add(values);
            }
        }
        // Skips the write, and with it the change notification, when no unnamed images were found.
        if (contentValues.size() > 0) {
            cacheItem(contentValues);
        }
    }

    /**
     * Fills mGroups and mNames with the k-means clusters of located items, each named by
     * generateName. A cluster with no name goes into mWithoutLatLong, which is appended last under
     * mNoLocationString if it is not empty.
     */
    private void buildGroups() {
        ArrayList<ArrayList<Item>> groups = new ArrayList<ArrayList<Item>>();
        int count = mWithLatLong.size();
        if (count > 0) {
            Point[] pointBuffer = new Point[count];
            // mPoints has exactly count entries because buildListsForProviders adds to it and to
            // mWithLatLong together, so toArray fills this buffer rather than allocating another.
            Point[] points = mPoints.toArray(pointBuffer);
            int[] bestK = new int[1];
            // index[i] is the compacted cluster of point i, in 0..bestK[0]-1, so each of the bestK
            // lists below receives at least one item.
            int[] index = kMeans(points, bestK);
            int i;
            for (i = 0; i < bestK[0]; i++) {
                groups.add(new ArrayList<Item>());
            }
            for (i = 0; i < count; i++) {
                groups.get(index[i]).add(mWithLatLong.get(i));
            }
        }
        for (ArrayList<Item> group : groups) {
            String name = generateName(group);
            // A null name means the geocoder gave no address, so the cluster's items fall back to
            // the unknown-location group.
            if (name != null) {
                mNames.add(name);
                mGroups.add(group);
            } else {
                mWithoutLatLong.addAll(group);
            }
        }
        if (mWithoutLatLong.size() > 0) {
            mNames.add(mNoLocationString);
            mGroups.add(mWithoutLatLong);
        }
    }


    /**
     * Reads every unique_images row whose location_name is still NULL and sorts it into
     * mWithLatLong plus mPoints, or into mWithoutLatLong, by GalleryUtils.isValidLocation. Rows
     * named by an earlier pass are skipped.
     */
    private void buildListsForProviders() {
        Cursor data = null;
        SQLiteDatabase database = ProviderDatabase.getInstance(mContext).getReadableDatabase();
        PhotoItem item = null;


        if (database != null) {
            String where = EventGroupColumns.LOCATION_NAME + " IS NULL";

            String[] projection = new String[]{
                    "_id",
                    "title",
                    "mime_type",
                    "latitude",
                    "longitude",
                    "datetaken",
                    "date_added",
                    "date_modified",
                    "orientation",
                    "bucket_id",
                    "bucket_display_name",
                    "_size",
                    "width",
                    "height",
                    "media_type",
                    "local",
                    "content_url AS _data",
                    "authority",
                    "normalized_id"
            };

            data = database.query("unique_images", projection, where, null, null, null,
                    "_id ASC");
        }

        // One Item is built per row from the PhotoItem wrapped around this cursor until moveToNext
        // reports no more rows; each Item copies its values, so they outlive the cursor closed
        // below.
        if (data != null && data.getCount() > 0 && data.moveToFirst()) {
            item = new PhotoItem(data);
            do {
                Item i = new Item(item);
                if (GalleryUtils.isValidLocation(i.lat, i.lng)) {
                    mWithLatLong.add(i);
                    mPoints.add(new Point(i.lat, i.lng));
                } else {
                    mWithoutLatLong.add(i);
                }
            } while(item.moveToNext());
        }

        if (data != null) {
            data.close();
        }
    }

    /**
     * Each aggregate is computed over one location-and-month group; GROUP_CONCAT joins the content
     * URLs, media types and dates taken with commas.
     */
    private HashMap<String, String> getGroupedListProjection() {
        // name is the single MM/dd/yyyy date when the earliest and latest DATETAKEN fall on the
        // same local day; otherwise it is 'MM/dd/yyyy-MM/dd/yyyy' from earliest to latest, and
        // formatTitle parses both forms.
        String name = String.format("CASE WHEN %s=%s THEN %s ELSE %s END AS %s",
                "strftime(\'%m/%d/%Y\', datetime(min(datetaken)/1000, \'unixepoch\', \'localtime\'))",
                "strftime(\'%m/%d/%Y\', datetime(max(datetaken)/1000, \'unixepoch\', \'localtime\'))",
                "strftime(\'%m/%d/%Y\', datetime(datetaken/1000, \'unixepoch\', \'localtime\'))",
                "strftime(\'%m/%d/%Y\', datetime(min(datetaken)/1000, \'unixepoch\', \'localtime\')) || "
                        + "'-' || strftime(\'%m/%d/%Y\', datetime(max(datetaken)/1000, \'unixepoch\', \'localtime\'))",
                "name"
        );
        HashMap<String, String> projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("normalized_id", "normalized_id");
        projectionMap.put("name", name);
        projectionMap.put("description", EventGroupColumns.LOCATION_NAME + " AS description");
        // strategy is the constant TAG, so each row carries the name of the strategy that built
        // it.
        projectionMap.put("strategy", "'" + TAG + "' AS strategy");
        projectionMap.put("image_uris", "GROUP_CONCAT(content_url) AS image_uris");
        projectionMap.put("media_types", "GROUP_CONCAT(media_type) AS media_types");
        projectionMap.put("dates_taken", "GROUP_CONCAT(datetaken) AS dates_taken");
        projectionMap.put("count", "count(*) AS count");
        // bucket is location_name, '|' and the local year-month, the key used in groupBy. Rows
        // whose location_name is still NULL get a NULL bucket, since || with NULL yields NULL in
        // SQLite.
        projectionMap.put("bucket", EventGroupColumns.LOCATION_NAME + " || \'|\' || strftime(\'%Y-%m\', datetime(DATETAKEN/1000, \'unixepoch\', \'localtime\')) AS bucket");
        return projectionMap;
    }

    /**
     * Per-image projection for the images inside one group; it also carries the bucket column that
     * buildSelection's bucket=? filter matches.
     */
    private HashMap<String, String> getGroupedProjection() {
        HashMap<String, String> projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("title", "title");
        projectionMap.put("mime_type", "mime_type");
        projectionMap.put("longitude", "longitude");
        projectionMap.put("latitude", "latitude");
        projectionMap.put("datetaken", "datetaken");
        projectionMap.put("date_modified", "date_modified");
        projectionMap.put("date_added", "date_added");
        projectionMap.put("content_url", "content_url AS _data");
        projectionMap.put("orientation", "orientation");
        projectionMap.put("bucket_id", "bucket_id");
        projectionMap.put("bucket_display_name", "bucket_display_name");
        projectionMap.put("width", "width");
        projectionMap.put("height", "height");
        projectionMap.put("media_type", "media_type");
        projectionMap.put("authority", "authority");
        projectionMap.put("bucket", EventGroupColumns.LOCATION_NAME + " || \'|\' || strftime(\'%Y-%m\', datetime(DATETAKEN/1000, \'unixepoch\', \'localtime\')) AS bucket");
        return projectionMap;
    }

    /**
     * Acquires the lock with the timeout only when it is not already held; wake locks are
     * reference counted by default, so a second acquire would need a second release.
     */
    private void acquireWakeLock() {
        if (sWakeLock == null) {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }
        if (!sWakeLock.isHeld()) {
            if (DEBUG) Log.v(TAG, "Acquiring " + (WAKE_LOCK_TIMEOUT) + " ms wakelock");
            sWakeLock.acquire(WAKE_LOCK_TIMEOUT);
        }
    }

    /**
     * Releases only a lock that is still held, since the timeout may already have released it.
     */
    private void releaseWakeLock() {
        if (sWakeLock != null && sWakeLock.isHeld()) {
            sWakeLock.release();
        }
    }

    /**
     * Collects four extreme items of the cluster, those with the lowest and highest latitude and
     * longitude, each stored with both of its coordinates, and asks ReverseGeocoder for an address
     * from them. Strict comparisons keep the earlier item on ties.
     */
    private String generateName(ArrayList<Item> items) {
        ReverseGeocoder.SetLatLong setLatLong = new ReverseGeocoder.SetLatLong();
        int n = items.size();
        for (int i = 0; i < n; ++i) {
            Item item = items.get(i);
            double itemLatitude = item.lat;
            double itemLongitude = item.lng;
            if (setLatLong.mMinLatLatitude > itemLatitude) {
                setLatLong.mMinLatLatitude = itemLatitude;
                setLatLong.mMinLatLongitude = itemLongitude;
            }
            if (setLatLong.mMaxLatLatitude < itemLatitude) {
                setLatLong.mMaxLatLatitude = itemLatitude;
                setLatLong.mMaxLatLongitude = itemLongitude;
            }
            if (setLatLong.mMinLonLongitude > itemLongitude) {
                setLatLong.mMinLonLatitude = itemLatitude;
                setLatLong.mMinLonLongitude = itemLongitude;
            }
            if (setLatLong.mMaxLonLongitude < itemLongitude) {
                setLatLong.mMaxLonLatitude = itemLatitude;
                setLatLong.mMaxLonLongitude = itemLongitude;
            }
        }
        // A null result makes buildGroups move the cluster's items to the unknown-location group.
        return mReverseGeocoder.computeAddress(setLatLong);
    }

    /* Groups the points into between MIN_GROUPS and MAX_GROUPS clusters with
     * k-means and keeps the k with the lowest penalized score.
     *
     * bestK - receives the number of clusters when empty clusters are removed.
     * returns - the cluster index of each point.
     */
    private static int[] kMeans(Point[] points, int[] bestK) {
        int n = points.length;

        // Allocate arrays for computing cluster means.  They are sized
        // for the case k = MAX_GROUPS; smaller k's use the first k entries.
        Point[] center = new Point[MAX_GROUPS];
        Point[] groupSum = new Point[MAX_GROUPS];
        int[] groupCount = new int[MAX_GROUPS];
        int[] grouping = new int[n];
        int i;
        for (i = 0; i < MAX_GROUPS; i++) {
            center[i] = new Point();
            groupSum[i] = new Point();
        }
        float bestScore = Float.MAX_VALUE;
        int[] bestGrouping = new int[n];

        // Only buildGroups calls this, and only with n > 0, so minK is 1 and maxK caps k at the
        // point count; every cluster can then start at a distinct point.
        int minK = Math.min(n, MIN_GROUPS);
        int maxK = Math.min(n, MAX_GROUPS);
        bestK[0] = 1;

        float newChange = 0;
        float oldChange = 0;
        for (int k = minK; k <= maxK; k++) {

            // Pick k points from the input points as the initial means.
            int dk = n / k;
            // Initial centers are evenly spaced input points: with n = 10 and k = 3, dk = 3 and
            // the centers start at points 0, 3 and 6.
            for (i = 0; i < k; i++) {
                Point p = points[i * dk];
                center[i].latRad = p.latRad;
                center[i].lngRad = p.lngRad;
            }

            // Run the kmeans algorithm until the relative change in the total
            // distance is below STOP_CHANGE_RATIO, for at most MAX_ITERATIONS.
            for (int iter = 0; iter < MAX_ITERATIONS; iter++) {
                // Initialize the next means and counts to zero
                for (i = 0; i < k; i++) {
                    // Sums and counts are reset each iteration because these buffers are shared by
                    // every iteration and every k.
                    groupSum[i].latRad = 0;
                    groupSum[i].lngRad = 0;
                    groupCount[i] = 0;
                }

                // Compute the total distance and the group sums
                newChange = 0;
                for (i = 0; i < n; i++) {
                    Point point = points[i];

                    // Find the closest cluster center to this point.
                    float minD = Float.MAX_VALUE;
                    int best = 0;
                    for (int j = 0; j < k; j++) {
                        float d = (float) GalleryUtils.fastDistanceMeters(
                                point.latRad, point.lngRad, center[j].latRad, center[j].lngRad);
                        // Distances under one meter count as zero, so points all within a meter of
                        // their centers give a total of 0 and end the search.
                        if (d < 1) {
                            d = 0;
                        }
                        if (d < minD) {
                            minD = d;
                            best = j;
                        }
                    }
                    grouping[i] = best;
                    groupCount[best] += 1;
                    groupSum[best].latRad += point.latRad;
                    groupSum[best].lngRad += point.lngRad;
                    newChange += minD;
                }

                // Compute the new means
                for (i = 0; i < k; i++) {
                    // An empty cluster keeps its previous center, which also avoids dividing by
                    // zero.
                    if (groupCount[i] > 0) {
                        center[i].latRad = groupSum[i].latRad / groupCount[i];
                        center[i].lngRad = groupSum[i].lngRad / groupCount[i];
                    }
                }

                // Exit the algorithm when the amount of change in the
                // total distance is below the threshold.
                if (newChange == 0 ||
                        ((Math.abs(oldChange - newChange)) / newChange < STOP_CHANGE_RATIO)) {
                    break;
                }
                oldChange = newChange;
            }

            // Collect valid groups and remove empty groups.
            int[] groupMap = new int[k];
            // groupMap renumbers the non-empty clusters densely: counts 3, 0, 2 map cluster 0 to 0
            // and cluster 2 to 1, giving realK = 2.
            int realK = 0;
            for (i = 0; i < k; i++) {
                if ((groupCount[i] > 0)) {
                    groupMap[i] = realK++;
                }
            }

            // Compute total distance * sqrt(number of groups) where the
            // sqrt term penalizes too many groups.  The total distance
            // tends to decrease as the number of groups increases, so
            // penalizing by number of groups will find the elbow of the
            // curve as the number of groups increases.
            float newScore = newChange * FloatMath.sqrt(realK);

            // The lower score wins: a total of 1000 m with one cluster scores 1000, while 600 m
            // with two clusters scores about 849, so two clusters are kept.
            if (newScore < bestScore) {
                bestScore = newScore;
                bestK[0] = realK;

                // Save copy of best grouping
                for (i = 0; i < n; i++) {
                    // Stores compacted indices, which buildGroups uses to index its bestK lists.
                    bestGrouping[i] = groupMap[grouping[i]];
                }

                // If change was zero, then don't try larger ks
                if (newChange == 0) {
                    break;
                }
            }
        }
        return bestGrouping;
    }

    /**
     * Coordinates are converted to radians once, for GalleryUtils.fastDistanceMeters and for
     * averaging in kMeans.
     */
    private static class Point {
        private double latRad;
        private double lngRad;

        private Point(double lat, double lng) {
            latRad = Math.toRadians(lat);
            lngRad = Math.toRadians(lng);
        }

        /**
         * Empty point, used for the reusable center and sum buffers in kMeans.
         */
        private Point() {
        }
    }

    /**
     * Copy of one cursor row; within this class only lat, lng and normalizedId are read, for
     * clustering, naming and the location_name update.
     */
    private static class Item {
        String normalizedId;
        long dateTaken;
        String uri;
        String id;
        String title;
        String mimeType;
        String bucketName;
        double lat, lng;
        int width, height;
        int orientation;
        int mediaType;
        String authority;

        /**
         * Copies the PhotoItem's current row; the delegated constructor takes id before
         * normalizedId.
         */
        private Item(PhotoItem photoItem) {
            this(
                photoItem.getStringId(),
                photoItem.getNormalizedId(),
                photoItem.getDateTaken(),
                photoItem.getData(),
                photoItem.getTitle(),
                photoItem.getMimeType(),
                photoItem.getBucketName(),
                photoItem.getLatitude(),
                photoItem.getLongitude(),
                photoItem.getWidth(),
                photoItem.getHeight(),
                photoItem.getOrientation(),
                photoItem.getMediaType(),
                photoItem.getAuthority()
            );
        }

        private Item(String id, String normalizedId, long dateTaken, String uri, String title,
                       String mimeType, String bucketName, double lat, double lng,
                       int width, int height, int orientation, int mediaType, String authority) {
            this.id = id;
            this.normalizedId = normalizedId;
            this.dateTaken = dateTaken;
            this.uri = uri;
            this.title = title;
            this.mimeType = mimeType;
            this.bucketName = bucketName;
            this.lat = lat;
            this.lng = lng;
            this.width = width;
            this.height = height;
            this.orientation = orientation;
            this.mediaType = mediaType;
            this.authority = authority;
        }
    }

    /**
     * Delivered on the Handler of the thread that constructs the strategy; each notification
     * starts PreCacheService, which coalesces bursts into few passes.
     */
    private final ContentObserver mMediaContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            preCacheGroups();
        }
    };

    /**
     * Writes all names in one transaction, then schedules a throttled change notification. That
     * notification also reaches mMediaContentObserver and queues another sync, which reads only
     * rows whose location_name is still NULL.
     */
    private void cacheItem(ArrayList<ContentValues> contentValues) {
        SQLiteDatabase db = ProviderDatabase.getInstance(mContext).getWritableDatabase();
        db.beginTransaction();
        for (ContentValues values : contentValues) {
            // One update per item; every image row sharing that normalized_id receives the name.
            db.update("images", values,
                    "normalized_id=?",
                    new String[] {values.getAsString("normalized_id")});

        }
        db.setTransactionSuccessful();
        db.endTransaction();

        // ProviderWrapper receives the handler and the runnable, so it can post the notification
        // and throttle repeats.
        ProviderWrapper.notifyObserversThrottled(mHandler, mNotifyObserversRunnable);
    }

    /**
     * Notifies the URI that cursors from getGroupItemCursor and getGroupCursor watch, so they
     * reload with the new names.
     */
    private Runnable mNotifyObserversRunnable = new Runnable() {
        @Override
        public void run() {
            mContext.getContentResolver().notifyChange(ProviderWrapper.PROVIDER_NOTIFICATION_URI, null);
        }
    };

    /**
     * Bound to the Looper of the constructing thread; used for the throttled notifications.
     */
    private Handler mHandler = new Handler();
}
