/*
 * Shows the current data source's media as a grid of square cells that are filled from a cursor.
 * The cursor comes from a GalleryLoader built for the activity's data source and media type. The
 * loader is restarted whenever the data source changes or the provider posts a change
 * notification, except notifications this fragment raised itself. Tapping a cell returns the item
 * in pick mode, plays a video, or opens the full-screen viewer. A multi-choice action mode lets
 * the user delete or share checked cells, and a slide show starts from the first visible cell.
 * Grid positions include one full header row, so clicked positions are shifted by header count
 * times column count before they index the adapter.
 */
package com.ralreria.gallerynext.app;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.adapters.PhotoGridAdapter;
import com.ralreria.gallerynext.common.ActionBarAutoHide;
import com.ralreria.gallerynext.common.DownloadHelper;
import com.ralreria.gallerynext.common.ViewHolder;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.DataSourceTypeManager;
import com.ralreria.gallerynext.data.FullPhotoItem;
import com.ralreria.gallerynext.data.GalleryLoader;
import com.ralreria.gallerynext.data.ProviderWrapper;
import com.ralreria.gallerynext.movie.MovieActivity;
import com.ralreria.gallerynext.util.GalleryUtils;
import com.ralreria.gallerynext.views.HeaderGridView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment holding the {@link PhotoGridAdapter}.
 */
public class PhotoGridFragment extends GalleryFragment implements AdapterView.OnItemClickListener,
        AbsListView.MultiChoiceModeListener {

    public static final String TAG = PhotoGridFragment.class.getSimpleName();

    /**
     * Loader id used for the grid's cursor. It is also passed to the full-screen viewer as
     * "loader-id".
     */
    private static final int LOADER_PHOTOGRID = 1;

    /**
     * Deletions started from this grid are notified on a URI ending in this segment, and the
     * observer skips such notifications.
     */
    private static final String NOTIFICATION_URI_SELF_SEGMENT = PhotoGridFragment.class.getName();
    public static final Uri GRIDVIEW_PROVIDER_NOTIFICATION_URI = ProviderWrapper.PROVIDER_NOTIFICATION_URI
            .buildUpon()
            .appendEncodedPath(NOTIFICATION_URI_SELF_SEGMENT).build();
    private HeaderGridView mGrid;
    private PhotoGridAdapter mPhotoGridAdapter;
    private int mWidth;
    private int mHeight;
    private View mHeader;


    public PhotoGridFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * Restarts the grid loader when the provider notifies a change, but only while attached.
     * Changes on the self segment are skipped because a delete from this grid already removes its
     * cells directly.
     */
    private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (mIsAttached && !NOTIFICATION_URI_SELF_SEGMENT
                    .equals(uri.getLastPathSegment())) {
                getLoaderManager().restartLoader(LOADER_PHOTOGRID, null, mLoaderCallbacks);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Descendant notifications are on (true), so changes under the provider's base URI,
        // including this fragment's own segment, reach the observer. The observer is unregistered
        // in onDestroy.
        getActivity().getContentResolver().registerContentObserver(
                ProviderWrapper.PROVIDER_NOTIFICATION_URI, true, mContentObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_grid, null, false);
        initGrid(v);
        return v;
    }

    @Override
    protected void initGrid(View root) {
        mProgressContainer = root.findViewById(R.id.progressContainer);
        mGrid = (HeaderGridView) root.findViewById(android.R.id.list);
        mGrid.setOnItemClickListener(this);
        mGrid.setMultiChoiceModeListener(this);
        mGridView = mGrid;
        // Touches on the grid may show or hide the action bar. The header row keeps room for the
        // bar.
        mGrid.setOnTouchListener(new ActionBarAutoHide(getActivity()));
        updateActionBarSpace();
        mEmptyView = root.findViewById(android.R.id.empty);
        mGrid.setEmptyView(mEmptyView);
        mEmptyButtonView = root.findViewById(R.id.empty_buttons);
    }

    /**
     * Removes the header added earlier before adding the activity's current one, so the grid has
     * at most one header even when this runs again after a configuration change. The header is
     * added as not selectable.
     */
    private void updateActionBarSpace(){
        if (mHeader != null){
            mGrid.removeHeaderView(mHeader);
        }
        mHeader = ((GalleryActivity) getActivity()).getActionBarSpace();
        mGrid.addHeaderView(mHeader, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter is created from mWidth and mHeight when the first load finishes. Later size
        // updates reach only adapters created after them.
        getLoaderManager().initLoader(LOADER_PHOTOGRID, null, mLoaderCallbacks);
        updateNumberOfGridColumns();
        view.findViewById(R.id.add_photo_source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProviderChooserFragment providerChooserFragment = new ProviderChooserFragment();
                providerChooserFragment.show(getFragmentManager(), "ProviderChooserFragment");
            }
        });
        view.findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GalleryUtils.startCameraActivity(getActivity());
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateNumberOfGridColumns();
        updateActionBarSpace();
    }

    private void updateNumberOfGridColumns(){
        // Roughly the screen width in inches, rounded down, then forced odd. For example, 1080 px
        // at 480 dpi gives 2, which becomes 3 columns, and 1440 px at 480 dpi gives 3 as is.
        int numColumns = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().densityDpi;
        //Always use an odd number of columns
        if (numColumns % 2 == 0){
            numColumns++;
        }
        //Set the number of columns
        mGrid.setNumColumns(numColumns);
        //Derive the cell size from the display width
        DisplayManager displayManager = (DisplayManager) getActivity().getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        Point size = new Point();
        display.getSize(size);
        // Cells are square, each one column wide. With a 1080 px display width and 3 columns, each
        // cell is 360 by 360.
        mWidth = size.x/numColumns;
        mHeight = mWidth;
    }

    @Override
    public void onDataSourceChanged(DataSourceType type) {
        super.onDataSourceChanged(type);
        // Reloads only while attached, since getLoaderManager needs the activity.
        if (mIsAttached)
            getLoaderManager().restartLoader(LOADER_PHOTOGRID, null, mLoaderCallbacks);
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Loader<Cursor> loader = null;
            switch (id) {
                case LOADER_PHOTOGRID: {
                    // The spinner is shown only while the source is syncing. onLoadFinished hides
                    // it again.
                    if (isCurrentDataSourceSyncing())
                        showLoading(true);
                    //create a loader for the current data source and media type
                    loader = new GalleryLoader(getActivity(),
                            DataSourceTypeManager.getDataSourceType(getActivity()),
                            ((DataSourceTypeActivity) getActivity()).getMediaType());
                    break;
                }
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            switch (loader.getId()) {
                case LOADER_PHOTOGRID: {
                    // A null cursor counts as no records.
                    boolean hasRecords = data != null && data.getCount() > 0;

                    // While a sync is running and nothing has arrived yet, the spinner stays up.
                    // Otherwise it is hidden.
                    if (!isCurrentDataSourceSyncing() || hasRecords)
                        showLoading(false);

                    // The adapter is created on the first load into this view (a recreated view
                    // has a new grid). Later loads only swap the cursor, so the grid keeps its
                    // adapter.
                    if (mPhotoGridAdapter == null || mGrid.getAdapter() == null) {
                        mPhotoGridAdapter = new PhotoGridAdapter(getActivity(), data, mWidth, mHeight);
                        mGrid.setAdapter(mPhotoGridAdapter);
                    } else {
                        mPhotoGridAdapter.changeCursor(data);
                    }
                    break;
                }

            }

        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Converts the grid position to an adapter position by skipping the header row. For
        // example, with 1 header and 3 columns, grid position 5 becomes adapter position 2.
        final int adapterPosition = position - (mGrid.getHeaderViewCount() * mGrid.getNumColumns());
        Cursor cursor = (Cursor) mPhotoGridAdapter.getItem(adapterPosition);
        FullPhotoItem item = new FullPhotoItem(cursor);
        // In pick mode the tapped item is downloaded to a local file, which is then returned to
        // the caller as the activity result.
        if (((DataSourceTypeActivity) getActivity()).isPickMode()) {
            DownloadHelper downloadHelper = new DownloadHelper(getActivity());
            HashMap<String, String> map = new HashMap<String, String>();
            ViewHolder imageHolder = (ViewHolder) view.getTag();
            // The key is the item's stripped URI and the value a file extension taken from the
            // cell's mime type and media type. The map holds one entry.
            map.put(GalleryUtils.stripUri(mPhotoGridAdapter.getItemUri(item)),
                    GalleryUtils.getExtensionFromMime(imageHolder.getContentValues().getAsString("mime_type"), imageHolder.getContentValues().getAsInteger("media_type")));
            downloadHelper.startDownload(map, new DownloadHelper.DownloadCallback() {
                @Override
                public void onDownloadCompleted(ArrayList<Uri> fileUris) {
                    // The callback can arrive after the fragment is detached or the activity is
                    // destroyed, and then nothing is returned. Only the first downloaded URI is
                    // used.
                    if (isAdded() && !getActivity().isDestroyed()) {
                        Intent resultIntent = new Intent();
                        resultIntent.setData(fileUris.get(0));
                        getActivity().setResult(Activity.RESULT_OK, resultIntent);
                        getActivity().finish();
                    }
                }
            });
        } else if (item.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            Uri videoUri = Uri.parse(item.getData());
            Intent intent = new Intent(Intent.ACTION_VIEW, videoUri);
            intent.setClass(getActivity(), MovieActivity.class);
            startActivity(intent);
        } else {
            // The start position is in adapter terms, so the viewer can open at the same item from
            // the same loader. The thumbnail is passed for a shared-element launch.
            Bundle displayParameters = new Bundle();
            displayParameters.putInt("start-position", adapterPosition);
            displayParameters.putInt("loader-id", LOADER_PHOTOGRID);
            String uri = mPhotoGridAdapter.getItemUri(item);
            ImageView sharedImage = (ImageView) view.findViewById(R.id.thumbnail_image);
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            GalleryUtils.startFullScreenActivity(getActivity(), sharedImage, uri, displayParameters, viewHolder);
        }
    }

    /**
     * Does nothing on an empty grid. Otherwise it opens the full-screen viewer in slide mode at
     * the first visible item, with no shared image.
     */
    public void onSlideShowClick() {
        if (mPhotoGridAdapter.getCount() != 0) {
            int rawPosition = mGrid.getFirstVisiblePosition();
            int headerPosition = mGrid.getHeaderViewCount() * mGrid.getNumColumns();
            // A first visible position still inside the header row is used unchanged. For example,
            // with headerPosition 3, raw 0 gives adapter 0, while raw 7 gives adapter 4.
            int adapterPosition = rawPosition < headerPosition ? rawPosition : rawPosition - headerPosition;
            Cursor cursor = (Cursor) mPhotoGridAdapter.getItem(adapterPosition);
            FullPhotoItem item = new FullPhotoItem(cursor);
            String uri = mPhotoGridAdapter.getItemUri(item);
            Bundle displayParameters = new Bundle();
            ImageView sharedImage = null;
            // Child indexes count from the first visible view. When the header row is visible, the
            // cell at index headerPosition is taken. Otherwise it is child 0.
            ViewHolder viewHolder = (ViewHolder) mGrid.getChildAt(rawPosition < headerPosition ? headerPosition : 0)
                    .getTag();
            ContentValues values = viewHolder.getContentValues();
            displayParameters.putInt("start-position", adapterPosition);
            displayParameters.putInt("loader-id", LOADER_PHOTOGRID);
            // The image size comes from the cell's content values rather than from the cursor
            // item.
            displayParameters.putInt(".imageWidth", values.getAsInteger("width"));
            displayParameters.putInt(".imageHeight", values.getAsInteger("height"));
            displayParameters.putBoolean(".slideMode", true);
            GalleryUtils.startFullScreenActivity(getActivity(), sharedImage, uri, displayParameters, null);
        }
    }

    private void updateSelectedTitle(ActionMode mode) {
        int numSelected = mGrid.getCheckedItemCount();
        String title = getResources().getQuantityString(
                R.plurals.number_of_items_selected, numSelected, numSelected);
        mode.setTitle(title);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        updateSelectedTitle(mode);
        // The adapter is redrawn so cells can show their new checked state.
        mPhotoGridAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.grid_menu, menu);
        // Selection mode is switched on for the adapter while the action mode lives, and
        // onDestroyActionMode switches it off.
        mPhotoGridAdapter.setSelectionMode(true);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.slide, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The action menu is never changed after it is created.
        return false;
    }

    /**
     * Maps each checked item's data path to its file extension. Checked positions are grid
     * positions and are read through the grid, which includes the header. Items with the same data
     * path collapse into one entry.
     */
    private HashMap<String, String> getCheckedItems() {
        final SparseBooleanArray checkedItems = mGrid.getCheckedItemPositions();
        final HashMap<String, String> uris = new HashMap<String, String>();
        for (int i = 0; i < checkedItems.size(); i++) {
            int key = checkedItems.keyAt(i);
            boolean value = checkedItems.get(key);
            if (value) {
                Cursor cursor = (Cursor) mGrid.getItemAtPosition(key);
                FullPhotoItem item = new FullPhotoItem(cursor);
                uris.put(item.getData(), GalleryUtils.getExtensionFromMime(item.getMimeType(), item.getMediaType()));
            }
        }
        return uris;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                //delete items
                final HashMap<String, String> uris = getCheckedItems();
                // The checked positions are cloned because finishing the action mode below clears
                // the grid's choices before the delete callback runs.
                final SparseBooleanArray checkedItems = mGrid.getCheckedItemPositions().clone();
                // Passes the self-segment URI, so the observer does not reload for this delete.
                // Instead, the callback removes each deleted cell from the adapter.
                GalleryUtils.deleteMediaItem(GRIDVIEW_PROVIDER_NOTIFICATION_URI, true, getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        // Walks the checked positions from highest to lowest, so removing one cell
                        // does not shift the index of a cell not yet removed. Each removal is
                        // posted to the UI thread.
                        for (int i = checkedItems.size() - 1; i >= 0; i--) {
                            int key = checkedItems.keyAt(i);
                            boolean value = checkedItems.get(key);
                            if (value) {
                                // The grid position is converted to an adapter index by skipping
                                // the header row, as in onItemClick.
                                final int index = key - mGrid.getHeaderViewCount() * mGrid.getNumColumns();
                                getActivity().runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                mPhotoGridAdapter.removePage(index);
                                            }
                                        }
                                );
                            }
                        }
                    }
                }, null, uris.keySet().toArray(new String[uris.size()]));
                GalleryUtils.startDeleteService(getActivity().getBaseContext());
                mode.finish();
                return true;
            case R.id.action_share:
                DownloadHelper downloadHelper = new DownloadHelper(getActivity());
                // The checked items are downloaded first, and the resulting file URIs are then
                // shared together.
                downloadHelper.startDownload(getCheckedItems(), new DownloadHelper.DownloadCallback() {
                    @Override
                    public void onDownloadCompleted(ArrayList<Uri> fileUris) {
                        // The download may complete after the fragment has been removed or its
                        // activity destroyed; startActivity is then skipped.
                        if (isAdded()) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.setType("*/*");
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                            startActivity(shareIntent);
                        }
                    }
                });
                mode.finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mPhotoGridAdapter.setSelectionMode(false);
    }
}
