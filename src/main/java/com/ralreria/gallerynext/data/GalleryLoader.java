/*
 * Loads gallery media rows from a local SQLite table on a loader's background thread. The
 * constructor stores the data source and media type, and loadInBackground hands them to getCursor
 * together with the sort order given to the superclass. getCursor filters out hidden rows and,
 * depending on those two values, rows from other authorities or of the other media type. It then
 * queries the "images" table with one row per normalized_id. getQueryProjection builds the
 * columns, including a synthesized data URI.
 */
package com.ralreria.gallerynext.data;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

public class GalleryLoader extends CursorLoader {

    public static final String IS_VIDEO = "is_video";
    public static final String HAS_LOCAL = "has_local";
    public static final String GROUP_KEY = "group_key";
    /**
     * The external MediaStore files URI is handed to the CursorLoader superclass; getCursor
     * queries the local database and does not use it.
     */
    public static final Uri CONTENT_URI = MediaStore.Files.getContentUri("external");
    /**
     * Newest first; passed to the superclass and read back through getSortOrder() in
     * loadInBackground.
     */
    private static final String SORT_ORDER = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
    /**
     * Chooses both the id column of the projection and whether getCursor adds an authority filter.
     */
    private final DataSourceType mDataSourceType;
    /**
     * Each loader filters by the media type it was built with.
     */
    private final MediaType mMediaType;

    public static String[] getQueryProjection(DataSourceType dataSourceType) {
        String idColumn = dataSourceType == DataSourceType.TYPE_ALL ?
                "normalized_id" : BaseColumns._ID;
        // SQL CASE expression that labels each row 'video' when its media type equals the video
        // constant and 'image' for every other type.
        String typeColumn = String.format("CASE WHEN %s=%s THEN 'video' ELSE 'image' END",
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        // Uses SQLite's || concatenation, so the URI is assembled per row inside the query and
        // aliased to the DATA column.
        String dataFormat = "'ion://%s/' || %s || '?type=' || %s || '&local=' || %s as %s";
        String dataColumn = String.format(dataFormat,
                dataSourceType.getAuthority(),
                idColumn,
                typeColumn,
                String.format("SUM(%s)", "local"),
                MediaStore.MediaColumns.DATA);
        return new String[]{
                idColumn + " AS " + BaseColumns._ID,
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.LATITUDE,
                MediaStore.Images.ImageColumns.LONGITUDE,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                "local",
                dataColumn,
                "authority",
                "normalized_id"
        };
    }

    public enum MediaType {

        IMAGES_ONLY,
        VIDEOS_ONLY,
        IMAGES_AND_VIDEOS
    }

    public GalleryLoader(Context context, DataSourceType dataSourceType,
            final MediaType mediaType) {
        super(context, CONTENT_URI, null, null, null, SORT_ORDER);
        mDataSourceType = dataSourceType;
        mMediaType = mediaType;
    }

    /**
     * Returns null when no readable database is available. Otherwise the selection always starts
     * with hidden=0, and the authority clause is added only when the source is not TYPE_ALL. A
     * media-type clause is added only for IMAGES_ONLY or VIDEOS_ONLY; IMAGES_AND_VIDEOS adds none.
     */
    public Cursor getCursor(Context context, DataSourceType dataSourceType,
            String orderBy) {
        Cursor cursor = null;
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();
        if (db != null) {
            String dataSourceSelection = dataSourceType == DataSourceType.TYPE_ALL ? "" :
                    String.format(" and %s = '%s'",
                            "authority",
                            dataSourceType.getAuthority());
            if (mMediaType == MediaType.IMAGES_ONLY) {
                dataSourceSelection += " and " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            } else if (mMediaType == MediaType.VIDEOS_ONLY) {
                dataSourceSelection += " and " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            }
            // Groups by normalized_id, so rows that share it collapse into one result row, and
            // SUM(local) in the projection aggregates over them.
            cursor = db.query("images",
                    getQueryProjection(dataSourceType),
                    "hidden=0" + dataSourceSelection,
                    null, "normalized_id", null, orderBy);
        }

        return cursor;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = getCursor(getContext(), mDataSourceType, getSortOrder());
        // Force the query to run on the background thread
        cursor.getCount();
        return cursor;
    }

}
