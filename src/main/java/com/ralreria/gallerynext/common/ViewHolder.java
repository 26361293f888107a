/*
 * Caches an item layout's child views by id, a copy of the current cursor row as ContentValues,
 * and an optional PhotoInfo. An adapter can then reach children and row data without searching the
 * hierarchy again or keeping the cursor positioned.
 */
package com.ralreria.gallerynext.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;

import com.ralreria.gallerynext.views.GroupedPhotoView;

import java.util.HashMap;

/**
 * Holds information about a view to allow the ability to set holder data vs. the item itself.
 * 
 */
public class ViewHolder {

    private HashMap<Integer, View> mViewTags;
    private ContentValues mValues;
    private GroupedPhotoView.PhotoInfo mPhotoInfo;

    public ViewHolder() {
        mValues = new ContentValues();
        mViewTags = new HashMap<Integer, View>();
    }

    public View getViewFromId(int id) {
        return mViewTags.get(id);
    }

    /**
     * Views without an id are skipped; the check uses the view's own id, not viewId. A later view
     * with the same id replaces the earlier one.
     */
    public void addView(final int viewId, final View view) {
        if (view.getId() != View.NO_ID) {
            mViewTags.put(viewId, view);
        }
    }

    /**
     * Populates the HashMap mViewTags recursively from view.
     * 
     * @param view
     *            root of the hierarchy
     */
    public void populateViewTags(View view) {
        // Each group adds itself here before its children, so nested groups are stored as well as
        // leaf views.
        addView(view.getId(), view);

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View c = viewGroup.getChildAt(i);

                if (c instanceof ViewGroup) {
                    populateViewTags(c);
                } else {
                    addView(c.getId(), c);
                }
            }
        }
    }

    public void populateItemsFromCursor(Cursor c) {
        // Cleared first so columns from a previous row do not linger when the new cursor lacks
        // them.
        mValues.clear();
        DatabaseUtils.cursorRowToContentValues(c, mValues);
    }

    public ContentValues getContentValues() {
        return mValues;
    }

    public GroupedPhotoView.PhotoInfo getPhotoInfo() {
        return mPhotoInfo;
    }

    public void setPhotoInfo(GroupedPhotoView.PhotoInfo info) {
        mPhotoInfo = info;
    }
}
