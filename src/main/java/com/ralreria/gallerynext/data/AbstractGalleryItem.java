/*
 * Cursor wrapper base that reads the row id from the "_id" column at the cursor's current
 * position; subclasses add typed getters for other columns the same way.
 */
package com.ralreria.gallerynext.data;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Base Cursor used by all types.
 * 
 */
public abstract class AbstractGalleryItem extends CursorWrapper {

    protected Cursor mCursor;
    protected int mColumnId;

    AbstractGalleryItem(Cursor cursor) {
        super(cursor);

        if (cursor == null) {
            throw new IllegalArgumentException("Cursor cannot be null");
        }

        mCursor = cursor;
        // Index resolved once; it is -1 if the cursor has no "_id" column.
        mColumnId = mCursor.getColumnIndex("_id");
    }

    public long getId() {
        return mCursor.getLong(mColumnId);
    }

    /**
     * Compares the ids at both cursors' current positions, so the result changes as either cursor
     * moves.
     */
    public boolean equals(AbstractGalleryItem other) {
        return other != null && other.getId() == getId();
    }
}
