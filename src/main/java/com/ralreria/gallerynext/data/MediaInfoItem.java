/*
 * Reads per-media rows used when filling groups: id, date taken, media type, content URL,
 * normalized id and the bucket the row belongs to. getProjection aliases the underlying columns to
 * the names the constructor looks up, and the getters read the cursor's current row.
 */
package com.ralreria.gallerynext.data;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

public class MediaInfoItem extends AbstractGalleryItem {

    private int mColumnData;
    private int mColumnNormalizedId;
    private int mColumnDateTaken;
    private int mColumnMediaType;
    private int mColumnBucket;

    public MediaInfoItem(Cursor cursor) {
        super(cursor);

        mColumnData = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        mColumnMediaType = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
        mColumnNormalizedId = cursor.getColumnIndex("normalized_id");
        mColumnDateTaken = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
        mColumnBucket = cursor.getColumnIndex(GroupingStrategy.GroupedColumns.BUCKET);
    }

    /**
     * Aliases content_url to DATA and the strategy's bucket expression to "bucket", so the
     * constructor's lookups find both. For example, getProjection("x") ends with "x AS bucket".
     */
    public static String[] getProjection(String bucketCol) {
        return new String[]{
                BaseColumns._ID,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                "content_url AS " + MediaStore.MediaColumns.DATA,
                "normalized_id",
                bucketCol + " AS " + GroupingStrategy.GroupedColumns.BUCKET
        };
    }

    public String getStringId() {
        return mCursor.getString(mColumnId);
    }

    public String getData() {
        return mCursor.getString(mColumnData);
    }

    /**
     * Same value as getData, because the projection stores content_url under the DATA column name.
     */
    public String getContentUrl() {
        return getData();
    }

    public long getDateTaken() {
        return mCursor.getLong(mColumnDateTaken);
    }

    public int getMediaType() {
        return mCursor.getInt(mColumnMediaType);
    }

    public String getNormalizedId() {
        return mCursor.getString(mColumnNormalizedId);
    }

    /**
     * True only when the media type equals MediaStore's video constant; all other types count as
     * not video.
     */
    public boolean isVideo() {
        return getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    }

    public String getBucket() {
        return mCursor.getString(mColumnBucket);
    }
}
