/*
 * Shows header rows above a grid's items by wrapping the caller's adapter in an adapter that puts
 * header cells before the adapter's own items. Adding or removing a header changes the shared
 * header list and then refreshes the wrapping adapter, if one has been set. setAdapter first
 * detaches the previous wrapper's observer and then wraps the new adapter. The wrapper hands back
 * each header's full-width container in the first cell of its row and an invisible filler in the
 * other cells. Positions after the header cells are passed to the wrapped adapter with the header
 * cell count taken off.
 */
package com.ralreria.gallerynext.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header views above the items. Each header fills a whole row: it takes the
 * first cell of its row and the other cells of that row stay empty, so an item's grid position
 * is its adapter position plus the header count times the column count.
 */
public class HeaderGridView extends GridView {

    /**
     * The caller's view is kept so removeHeaderView can match it by identity; the container is
     * what the grid actually lays out.
     */
    private static class Header {
        View view;
        FrameLayout container;
        Object data;
        boolean isSelectable;
    }

    private final ArrayList<Header> mHeaders = new ArrayList<Header>();
    private HeaderAdapter mHeaderAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View v, Object data, boolean isSelectable) {
        Header header = new Header();
        header.view = v;
        header.container = new FullWidthLayout(getContext());
        header.container.addView(v);
        header.data = data;
        header.isSelectable = isSelectable;
        mHeaders.add(header);
        // Headers added before any adapter is set need no refresh: they are counted once
        // setAdapter wraps an adapter.
        if (mHeaderAdapter != null) {
            mHeaderAdapter.notifyDataSetChanged();
        }
    }

    public boolean removeHeaderView(View v) {
        for (int i = 0; i < mHeaders.size(); i++) {
            Header header = mHeaders.get(i);
            // Matching is by reference, and only the first match is removed per call. Removing the
            // view from its container lets it be added again later.
            if (header.view == v) {
                header.container.removeView(v);
                mHeaders.remove(i);
                if (mHeaderAdapter != null) {
                    mHeaderAdapter.notifyDataSetChanged();
                }
                return true;
            }
        }
        return false;
    }

    public int getHeaderViewCount() {
        return mHeaders.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregisters the old wrapper from its adapter, so that adapter's changes stop refreshing
        // a wrapper the grid no longer uses. A null adapter leaves no wrapper at all.
        if (mHeaderAdapter != null) {
            mHeaderAdapter.release();
        }
        mHeaderAdapter = adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(mHeaderAdapter);
    }

    private int getColumns() {
        // At least 1, so the header cell count and the % and / in the adapter never work with zero
        // or a negative column count.
        return Math.max(1, getNumColumns());
    }

    /**
     * Measures a header as wide as the whole grid instead of one column.
     */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            // Before the grid has a measured width this is zero or less, and the width spec given
            // by the grid is used as it is.
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Puts the header rows before the wrapped adapter's items.
     */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(mObserver);
        }

        void release() {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        private int headerCells() {
            // Example: 2 headers and 3 columns give 6 header cells. Positions 0 to 5 belong to the
            // headers, and position 6 is wrapped item 0.
            return mHeaders.size() * getColumns();
        }

        @Override
        public int getCount() {
            return headerCells() + mAdapter.getCount();
        }

        @Override
        public boolean isEmpty() {
            // Headers are ignored here, so the grid counts as empty whenever the wrapped adapter
            // is empty, even with headers shown.
            return mAdapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // With any header present this returns false, so the grid asks isEnabled per position
            // and the filler cells can be disabled.
            return mHeaders.isEmpty() && mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerCells()) {
                // Example with 3 columns: position 3 gives 3 % 3 == 0, so header 1 decides;
                // position 4 is a filler and returns false.
                return position % getColumns() == 0 && mHeaders.get(position / getColumns()).isSelectable;
            }
            return mAdapter.isEnabled(position - headerCells());
        }

        @Override
        public Object getItem(int position) {
            if (position < headerCells()) {
                return position % getColumns() == 0 ? mHeaders.get(position / getColumns()).data : null;
            }
            return mAdapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            if (position < headerCells()) {
                return -1;
            }
            return mAdapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerCells()) {
                // Header and filler views are never recycled, so they are never passed as
                // convertView to the wrapped adapter. This is why the view type count can stay the
                // wrapped adapter's.
                return ITEM_VIEW_TYPE_IGNORE;
            }
            return mAdapter.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerCells()) {
                if (position % getColumns() == 0) {
                    return mHeaders.get(position / getColumns()).container;
                }
                // The other cells of a header row are empty.
                View filler = new View(getContext());
                filler.setVisibility(View.INVISIBLE);
                return filler;
            }
            return mAdapter.getView(position - headerCells(), convertView, parent);
        }
    }
}
