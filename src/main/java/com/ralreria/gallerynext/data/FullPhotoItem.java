/*
 * Adds getters for date modified, date added, bucket id and orientation to PhotoItem, each reading
 * the wrapped cursor's current row.
 */
package com.ralreria.gallerynext.data;

import android.database.Cursor;

/**
 * Full Metadata available for a Photo item in this data source.
 */
public class FullPhotoItem extends PhotoItem {

    private int mColumnBucketId;
    private int mColumnDateModified;
    private int mColumnDateAdded;
    private int mColumnOrientation;

    public FullPhotoItem(Cursor cursor) {
        super(cursor);

        // getColumnIndex returns -1 for a missing column, so each getter is only usable on cursors
        // that include its column.
        mColumnDateModified = cursor.getColumnIndex("date_modified");
        mColumnDateAdded = cursor.getColumnIndex("date_added");
        mColumnBucketId = cursor.getColumnIndex("bucket_id");
        mColumnOrientation = cursor.getColumnIndex("orientation");

    }

    public long getDateModified() {
        return mCursor.getLong(mColumnDateModified);
    }

    public long getDateAdded() {
        return mCursor.getLong(mColumnDateAdded);
    }

    public String getBucketId() {
        return mCursor.getString(mColumnBucketId);
    }

    public int getOrientation() {
        return mCursor.getInt(mColumnOrientation);
    }

}
