/*
 * Reads one grouped row, such as those getGroupItemCursor builds, exposing its id, date name,
 * location description, strategy, comma-joined lists, image count and bucket key.
 */
package com.ralreria.gallerynext.data;

import android.database.Cursor;

public class GroupItem extends AbstractGalleryItem {
    private int mColumnId, mColumnName, mColumnDescription, mColumnStrategy, mColumnImageContentUris, mColumnMediaTypes, mColumnDatesTaken, mColumnCount, mColumnBucket;


    /**
     * Column indices are resolved once; the getters then read the cursor's current row, and a
     * column missing from the cursor gets index -1.
     */
    public GroupItem(Cursor c) {
        super(c);
        mColumnId = c.getColumnIndex("_id");
        mColumnName = c.getColumnIndex("name");
        mColumnDescription = c.getColumnIndex("description");
        mColumnStrategy = c.getColumnIndex("strategy");
        mColumnImageContentUris = c.getColumnIndex("image_uris");
        mColumnMediaTypes = c.getColumnIndex("media_types");
        mColumnDatesTaken = c.getColumnIndex("dates_taken");
        mColumnCount = c.getColumnIndex("count");
        mColumnBucket = c.getColumnIndex("bucket");
    }

    @Override
    public long getId() {
        return mCursor.getLong(mColumnId);
    }

    public String getName() {
        return mCursor.getString(mColumnName);
    }

    public String getDescription() {
        return mCursor.getString(mColumnDescription);
    }

    public String getStrategy() {
        return mCursor.getString(mColumnStrategy);
    }

    public String getImageContentUris() {
        return mCursor.getString(mColumnImageContentUris);
    }

    public String getMediaTypes() {
        return mCursor.getString(mColumnMediaTypes);
    }

    public String getDatesTaken() {
        return mCursor.getString(mColumnDatesTaken);
    }

    /**
     * count(*) of the group, that is, how many images it holds.
     */
    public int getBucketCount() {
        return mCursor.getInt(mColumnCount);
    }

    public String getBucket() {
        return mCursor.getString(mColumnBucket);
    }

    /**
     * Compares by _id; because it takes a GroupItem, it overloads equals(Object) and is chosen
     * only when the argument's static type is GroupItem.
     */
    public boolean equals(GroupItem item) {
        return item != null && item.getId() == getId();
    }
}
