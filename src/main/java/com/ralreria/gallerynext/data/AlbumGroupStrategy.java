/*
 * Groups gallery media into albums by bucket_display_name. execSQL rebuilds a SQL view over the
 * "images" table, keeping visible original rows and adding a generated content_url. The three
 * query methods read that view and limit it to the current source's authority unless the source is
 * TYPE_ALL. They register the provider notification URI so observers are told of changes.
 * formatDescription turns the authority stored as each group's description into a source name, but
 * only when all sources are shown.
 */
package com.ralreria.gallerynext.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;

public class AlbumGroupStrategy extends AbstractGroupingStrategy {

    /**
     * Resolves to "AlbumGroupStrategy_view".
     */
    private static final String VIEW = AlbumGroupStrategy.class.getSimpleName() + "_view";
    public static final String TAG = AlbumGroupStrategy.class.getSimpleName();


    public AlbumGroupStrategy(Context context) {
        super(context);
    }

    @Override
    public GroupedItem getGroupedItemCursor(Context context) {
        DataSourceType type = DataSourceTypeManager.getDataSourceType(context);
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();
        String whereClause = null;
        if (type != DataSourceType.TYPE_ALL) {
            // The authority is written into the SQL text in quotes as authority = '<authority>',
            // not bound as an argument.
            whereClause = String.format("%s = '%s'", "authority", type.getAuthority());
        }
        // Grouped by the "bucket" alias, newest group first. getCount() fills the cursor now, so
        // the query runs here rather than on first access.
        Cursor cursor = db.query(VIEW, getGroupedItemProjection(), whereClause, null, "bucket",null, "DATETAKEN DESC");
        cursor.getCount();
        cursor.setNotificationUri(context.getContentResolver(), ProviderWrapper.PROVIDER_NOTIFICATION_URI);
        return new GroupedItem(cursor);

    }

    @Override
    public GroupedPhotoItem getPhotoItemCursorForBucket(Context context, String bucketKey,GalleryLoader.MediaType mediaType) {
        GroupedPhotoItem results = null;
        DataSourceType type = DataSourceTypeManager.getDataSourceType(context);
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();
        if (db != null) {
            String whereClause = "";
            if (type != DataSourceType.TYPE_ALL) {
                whereClause = String.format(" AND %s = '%s'", "authority", type.getAuthority());
            }
            String mediatypeWhereClause = "";
            // 1 and 3 are the MediaStore media type values for image and video; any other mode
            // adds no media filter.
            if(mediaType == GalleryLoader.MediaType.IMAGES_ONLY) {
                mediatypeWhereClause = "media_type=1 AND ";
            } else if (mediaType == GalleryLoader.MediaType.VIDEOS_ONLY) {
                mediatypeWhereClause = "media_type=3 AND ";
            }
            // Example for IMAGES_ONLY with one provider selected: "media_type=1 AND hidden=0 AND
            // bucket_display_name=? AND authority = '...'", with bucketKey bound to the
            // placeholder.
            Cursor cursor = db.query(VIEW, getProjectionForGroup(), mediatypeWhereClause+"hidden=0 AND bucket_display_name=?"+whereClause, new String[] { bucketKey }, null, null, "DATETAKEN DESC");
            cursor.setNotificationUri(context.getContentResolver(), ProviderWrapper.PROVIDER_NOTIFICATION_URI);
            cursor.getCount();
            results = new GroupedPhotoItem(cursor);
        }
        return results;
    }

    @Override
    public MediaInfoItem getMediaInfoCursorForStrategy(Context context) {
        MediaInfoItem results = null;
        DataSourceType type = DataSourceTypeManager.getDataSourceType(context);
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();
        if (db != null) {
            String whereClause = "";
            if (type != DataSourceType.TYPE_ALL) {
                whereClause = String.format(" AND %s = '%s'", "authority", type.getAuthority());
            }
            // Every visible item, sorted newest first and then by bucket, with MediaInfoItem's
            // columns built around the bucket expression.
            Cursor cursor = db.query(VIEW, MediaInfoItem.getProjection(getGroupBucketProjection()),
                    "hidden=0"+whereClause, null, null, null,
                    "DATETAKEN DESC, " + getGroupBucketProjection());
            cursor.setNotificationUri(context.getContentResolver(), ProviderWrapper.PROVIDER_NOTIFICATION_URI);
            cursor.getCount();
            results = new MediaInfoItem(cursor);
        }
        return results;
    }

    @Override
    public String getNameColumnProjection() {
        return "bucket_display_name";
    }

    @Override
    public String getDescriptionColumnProjection() {
        return "authority";
    }

    @Override
    public String getGroupBucketProjection() {
        return "bucket_display_name";
    }

    @Override
    public void execSQL(SQLiteDatabase db) {
        // Dropped first so each call replaces the view instead of failing because it already
        // exists.
        db.execSQL("DROP VIEW IF EXISTS " + VIEW);

        ArrayList<String> columns = getDefaultViewColumns();
        String contentUrlColumn = String.format("'ion://%s/' || %s || '?type=' || %s || '&local=' || %s || '&datetaken=' || %s as %s",
                "com.ralreria.gallerynext.all", "normalized_id",
                String.format("CASE WHEN %s=%s THEN 'video' ELSE 'image' END", "media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO), "local", "datetaken", "content_url");
        columns.add(contentUrlColumn);
        columns.add("longitude");
        columns.add("latitude");
        // Only rows with hidden=0 and is_original=1 enter the view, with local items first.
        String sql = "CREATE VIEW " + VIEW + " AS SELECT " + TextUtils.join(",", columns)
                + " FROM images WHERE hidden=0 AND is_original=1 ORDER BY local DESC, datetaken DESC;";
        db.execSQL(sql);
    }

    @Override
    public String formatDescription(Context context, String description) {
        String resultString ="";
        DataSourceType currentDataSource = DataSourceTypeManager.getDataSourceType(context);
        // Outside TYPE_ALL the description is always ""; an unknown authority also gives "".
        if (currentDataSource == DataSourceType.TYPE_ALL) {
            DataSourceType sourceType = DataSourceTypeManager.getProviderForAuthority(description);
            resultString = sourceType != null ? sourceType.getDataSourceString(context) : "";
        }
        return resultString;
    }
}
