/*
 * Reads one group row (id, name, description, count, bucket, date taken) from a cursor whose
 * column names come from GroupingStrategy.GroupedColumns. Indexes are resolved once in the
 * constructor, and each getter reads the cursor's current row.
 */
package com.ralreria.gallerynext.data;

import android.database.Cursor;

public class GroupedItem extends AbstractGalleryItem {

    private int mColumnId;
    private int mColumnName;
    private int mColumnDescription;
    private int mColumnCount;
    private int mColumnBucket;
    private int mColumnDateTaken;

    public GroupedItem(Cursor cursor) {
        super(cursor);
        mColumnId = cursor.getColumnIndex(GroupingStrategy.GroupedColumns._ID);
        mColumnName = cursor.getColumnIndex(GroupingStrategy.GroupedColumns.NAME);
        mColumnDescription = cursor.getColumnIndex(GroupingStrategy.GroupedColumns.DESCRIPTION);
        mColumnCount = cursor.getColumnIndex(GroupingStrategy.GroupedColumns.COUNT);
        mColumnBucket = cursor.getColumnIndex(GroupingStrategy.GroupedColumns.BUCKET);
        mColumnDateTaken = cursor.getColumnIndex(GroupingStrategy.GroupedColumns.DATE_TAKEN);
    }

    /**
     * Reads the grouped _id column as a number; getNormalizedId reads the same column as text.
     */
    @Override
    public long getId() {
        return mCursor.getLong(mColumnId);
    }

    public String getNormalizedId() {
        return mCursor.getString(mColumnId);
    }

    public String getName() {
        return mCursor.getString(mColumnName);
    }

    public String getDescription() {
        return mCursor.getString(mColumnDescription);
    }

    public int getBucketCount() {
        return mCursor.getInt(mColumnCount);
    }

    public String getBucket() {
        return mCursor.getString(mColumnBucket);
    }

    public long getDateTaken() {
        return mCursor.getLong(mColumnDateTaken);
    }

    /**
     * Overloads rather than overrides Object.equals, so it applies only when the argument's static
     * type is GroupedItem. Two items are equal when their numeric ids match, and a null argument
     * gives false.
     */
    public boolean equals(GroupedItem second) {
        return second != null && second.getId() == getId();
    }
}
