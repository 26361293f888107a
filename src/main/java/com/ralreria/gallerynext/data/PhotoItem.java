/*
 * Reads one media row through column indexes resolved once from the cursor's column names. The
 * getters read the cursor's current row: title, data URL, size, location, date, bucket name, MIME
 * type, media type, authority and normalized id. Subclasses reuse it for grouped and moment
 * queries that alias their columns to these names.
 */
package com.ralreria.gallerynext.data;

import android.database.Cursor;
import android.provider.MediaStore;

public class PhotoItem extends AbstractGalleryItem {

    private int mColumnTitle;
    private int mColumnData;
    private int mColumnWidth;
    private int mColumnHeight;
    private int mColumnLatitude;
    private int mColumnLongitude;
    private int mColumnDateTaken;
    private int mColumnBucketName;
    private int mColumnMimeType;
    private int mColumnMediaType;
    private int mColumnAuthority;
    private int mColumnNormalizedId;

    /**
     * Any column the query does not select gets index -1, so only the getters whose columns are
     * present can be used.
     */
    public PhotoItem(Cursor cursor) {
        super(cursor);
        mColumnTitle = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
        mColumnData = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        mColumnWidth = cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH);
        mColumnHeight = cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT);
        mColumnLatitude = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE);
        mColumnLongitude = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE);
        mColumnDateTaken = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
        mColumnBucketName = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        mColumnMimeType = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
        mColumnMediaType = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
        mColumnAuthority = cursor.getColumnIndex("authority");
        mColumnNormalizedId = cursor.getColumnIndex("normalized_id");
    }

    /**
     * Reads the id column as text, using the index that the superclass provides.
     */
    public String getStringId() {
        return mCursor.getString(mColumnId);
    }

    public String getTitle() {
        return mCursor.getString(mColumnTitle);
    }

    public String getData() {
        return mCursor.getString(mColumnData);
    }

    /**
     * Same value as getData; the shown queries put their content URL under the DATA column name.
     */
    public String getContentUrl() {
        return getData();
    }

    public int getWidth() {
        return mCursor.getInt(mColumnWidth);
    }

    public int getHeight() {
        return mCursor.getInt(mColumnHeight);
    }

    public double getLatitude() {
        return mCursor.getDouble(mColumnLatitude);
    }

    public double getLongitude() {
        return mCursor.getDouble(mColumnLongitude);
    }

    /**
     * Checks both coordinates for SQL NULL via getString, so a stored 0.0 still counts as a
     * location while a missing value does not.
     */
    public boolean hasLocation() {
        return mCursor.getString(mColumnLatitude) != null &&
                mCursor.getString(mColumnLongitude) != null;
    }

    public long getDateTaken() {
        return mCursor.getLong(mColumnDateTaken);
    }

    public String getBucketName() {
        return mCursor.getString(mColumnBucketName);
    }

    public String getMimeType() {
        return mCursor.getString(mColumnMimeType);
    }

    public int getMediaType() {
        return mCursor.getInt(mColumnMediaType);
    }

    public String getAuthority() {
        return mCursor.getString(mColumnAuthority);
    }

    public String getNormalizedId() {
        return mCursor.getString(mColumnNormalizedId);
    }

    /**
     * True only for MediaStore's video type; images and every other type give false.
     */
    public boolean isVideo() {
        return getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    }
}
