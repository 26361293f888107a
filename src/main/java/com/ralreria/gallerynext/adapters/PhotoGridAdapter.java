/*
 * Binds rows of a media cursor to square thumbnail cells in a header grid, loading each image
 * through Ion at a fixed width and height. mItemIndexes maps list positions to cursor rows. It is
 * rebuilt whenever the cursor changes and shrinks when removePage drops an entry, and getItem,
 * getItemId, getCount and bindView all go through it. A single FullPhotoItem is shared across
 * binds and reset on each cursor change. In selection mode, cells take the selected padding and
 * checked cells get a centred selection mark.
 */
package com.ralreria.gallerynext.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore.Files.FileColumns;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.common.ViewHolder;
import com.ralreria.gallerynext.data.FullPhotoItem;
import com.ralreria.gallerynext.util.GalleryUtils;
import com.ralreria.gallerynext.views.HeaderGridView;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoGridAdapter extends CursorAdapter {
    public static final boolean SHOW_PROVIDER_OVERLAY = false;
    /**
     * Only add(Integer) keeps the list sorted, by inserting at the binary-search point: for [0, 2,
     * 5], add(3) gets -3 from binarySearch, so insertIdx is 2 and the list becomes [0, 2, 3, 5].
     * An equal value is inserted beside its match, so duplicates are kept. add(int, Integer) skips
     * this ordering.
     */
    List<Integer> mItemIndexes = new ArrayList<Integer>(){
        @Override
        public boolean add(Integer object) {
            int insertIdx = Collections.binarySearch(this, object);
            if(insertIdx < 0)
                insertIdx = -(insertIdx+1);
            super.add(insertIdx, object);
            return true;
        }
    };

    /**
     * Holds -1 when the cursor has no normalized_id column; getItemId then falls back to the
     * default id.
     */
    private int mNormalizedIdIndex;
    private LayoutInflater mInflater;
    private boolean mSelectionMode = false;
    private final int mGridDefaultPadding;
    private final int mGridSelectedPadding;
    private AbsListView mHost; //Host AbsListview
    private int width;
    private int height;

    public static final String CURSOR_POSITION = "cursor_position";

    /**
     * Lazily created in bindView from the current cursor and set back to null on every cursor
     * change.
     */
    private FullPhotoItem item;

    public PhotoGridAdapter(Context context, Cursor cursor, int width, int height) {
        super(context, cursor, false);
        this.width = width;
        this.height = height;

        mInflater = LayoutInflater.from(context);
        mGridDefaultPadding = (int) context.getResources()
                .getDimension(R.dimen.photo_grid_default_padding);
        mGridSelectedPadding = (int) context.getResources()
                .getDimension(R.dimen.photo_grid_selected_padding);

        // Called directly on the cursor, so the constructor needs a non-null cursor even though
        // buildIndex tolerates null.
        mNormalizedIdIndex = cursor.getColumnIndex("normalized_id");
        buildIndex(cursor);
    }

    public Object getItem(int position) {
        // Returns the shared cursor itself, moved to the mapped row, so any later move changes
        // what the caller sees.
        getCursor().moveToPosition(mItemIndexes.get(position));
        return getCursor();
    }

    /**
     * Maps every list position to the same cursor row, 0 to count - 1, appending in ascending
     * order. A null cursor (one released by a swap) leaves no positions.
     */
    private void buildIndex(Cursor cursor){
        mItemIndexes.clear();
        for(int i = 0; cursor != null && i < cursor.getCount(); i++){
            mItemIndexes.add(mItemIndexes.size(), i);
        }
    }

    public void removePage(int pageNumber) {
        // The int argument selects remove by index, so pageNumber is a list position and the
        // entries after it shift down: [0, 1, 2, 3] with removePage(1) becomes [0, 2, 3], and
        // position 1 now shows row 2.
        mItemIndexes.remove(pageNumber);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItemIndexes.size();
    }

    public static String getItemUri(FullPhotoItem item, boolean thumbnail, int width, int height) {
        return GalleryUtils.getItemUri(item.getData(), thumbnail, item.isVideo(), width, height);
    }

    public String getItemUri(FullPhotoItem item) {
        return PhotoGridAdapter.getItemUri(item, true, width, height);
    }

    public String getItemUri() {
        return getItemUri(item);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Clearing item makes the next bindView wrap the new cursor. The index is rebuilt before
        // super so getCount already matches when observers are notified.
        item = null;
        buildIndex(cursor);
        super.changeCursor(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        item = null;
        buildIndex(newCursor);
        return super.swapCursor(newCursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // reuse the item instead of create a million of them
        if (item == null) {
            item = new FullPhotoItem(cursor);
        }

        int position = cursor.getPosition();
        // CursorAdapter has moved the cursor to the list position before calling bindView, so that
        // position is translated through mItemIndexes to the real row before the shared item
        // moves.
        item.moveToPosition(mItemIndexes.get(cursor.getPosition()));
        // The shared item must wrap the cursor being bound; a mismatch means item survived a
        // cursor change.
        if (item != null && cursor != item.getWrappedCursor()) {
            throw new AssertionError("different cursor than what was passed in");
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        holder.populateItemsFromCursor(cursor);

        ImageView iv = (ImageView) holder.getViewFromId(R.id.thumbnail_image);
        View overlay = holder.getViewFromId(R.id.video_overlay);
        overlay.setVisibility(item.getMediaType() == FileColumns.MEDIA_TYPE_VIDEO ?
                View.VISIBLE : View.GONE);

        String uri = getItemUri();

        ContentValues values = holder.getContentValues();
        // The position and cell size are stored in the holder's values so they travel with the
        // view.
        values.put(CURSOR_POSITION, cursor.getPosition());
        values.put("width", width);
        values.put("height", height);

        // A recycled cell may still carry another position's selection mark, so the overlay is
        // emptied before every bind.
        iv.getOverlay().clear();
        // The same placeholder is shown while loading and after a failed load. Resizing to the
        // cell size with a centre crop fills the square.
        Ion.with(iv)
                .animateGif(false)
                .resize(width, height)
                .centerCrop()
                .placeholder(R.drawable.gallery_placeholder)
                .error(R.drawable.gallery_placeholder)
                .load(uri);

        if (mSelectionMode) {
            view.setPadding(mGridSelectedPadding, mGridSelectedPadding,
                    mGridSelectedPadding, mGridSelectedPadding);
            if (mHost != null) {
                SparseBooleanArray positions = mHost.getCheckedItemPositions();
                HeaderGridView headerGrid = (HeaderGridView) mHost;
                // The host's checked positions include the header cells, so each header row adds
                // one row of columns: with 1 header and 3 columns, position 4 is checked at index
                // 7.
                if (positions.get(position + headerGrid.getHeaderViewCount() * headerGrid.getNumColumns(), false)) {
                    Resources r = context.getResources();
                    Drawable d = r.getDrawable(R.drawable.grid_selection);

                    // Centres the mark in the width by height cell: for a width of 300 and an
                    // intrinsic width of 48, left is 126 and right is 174.
                    d.setBounds(width/2 - d.getIntrinsicWidth()/2,
                            height/2 - d.getIntrinsicHeight()/2,
                            width/2 + d.getIntrinsicWidth()/2,
                            height/2 + d.getIntrinsicHeight()/2);
                    iv.getOverlay().add(d);
                }
            }
        } else {
            view.setPadding(mGridDefaultPadding, mGridDefaultPadding,
                    mGridDefaultPadding, mGridDefaultPadding);
        }
    }

    public void setSelectionMode(boolean mode) {
        mSelectionMode = mode;
        // Visible cells rebind so the padding and selection marks follow the new mode.
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Reference the GridView so we can use the
        // getCheckedItemPositions method in bindView.
        if (mHost == null) {
            // The first parent seen is kept as host. Its checked positions count its header cells.
            mHost = (AbsListView) parent;
        }

        // inflate a new view from the "square_thumbnail" layout xml file
        View v = mInflater.inflate(R.layout.square_thumbnail, null, false);

        // use a ViewHolder to store all our views so we don't have to look
        // them up every time we recycle views.
        ViewHolder holder = new ViewHolder();
        holder.populateViewTags(v);

        // set the holder as the view's tag
        v.setTag(holder);

        return v;
    }

    @Override
    public long getItemId(int position) {
        // Without the column, or if the mapped row cannot be reached, the row index goes to the
        // default id. Otherwise the id is the hash of normalized_id, so rows with the same
        // normalized id get the same item id.
        if (mNormalizedIdIndex == -1 || !getCursor().moveToPosition(mItemIndexes.get(position))) {
            return super.getItemId(mItemIndexes.get(position));
        } else {
            return getCursor().getString(mNormalizedIdIndex).hashCode();
        }
    }
}
