/*
 * Extends PhotoItem with the bucket column that grouped photo queries alias to
 * GroupedColumns.BUCKET.
 */
package com.ralreria.gallerynext.data;

import android.database.Cursor;

public class GroupedPhotoItem extends PhotoItem {

    private int mColumnBucket;

    public GroupedPhotoItem(Cursor cursor) {
        super(cursor);
        mColumnBucket = cursor.getColumnIndex(GroupingStrategy.GroupedColumns.BUCKET);
    }

    public String getBucket() {
        return mCursor.getString(mColumnBucket);
    }

}
