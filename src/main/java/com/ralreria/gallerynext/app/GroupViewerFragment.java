/*
 * Shows the photos and videos of one group bucket in a grid, under a header whose image slowly
 * zooms and cross-fades through the group's pictures. createAndShow passes the bucket, title,
 * description and group tag as arguments, which onCreate reads. onViewCreated then starts
 * MyGroupLoader, and each finished load refreshes the header and hands the cursor to a
 * PhotoGridAdapter. A tap opens a video in MovieActivity or an image in the fullscreen viewer, and
 * multi-choice mode deletes or shares the checked items. The loader reloads on provider
 * notifications, except those on this class's own notification URI, which deletions made here are
 * given.
 */
package com.ralreria.gallerynext.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.adapters.PhotoGridAdapter;
import com.ralreria.gallerynext.app.fullscreenviewer.FullscreenViewer;
import com.ralreria.gallerynext.common.ActionBarAutoHide;
import com.ralreria.gallerynext.common.DownloadHelper;
import com.ralreria.gallerynext.common.ViewHolder;
import com.ralreria.gallerynext.data.FullPhotoItem;
import com.ralreria.gallerynext.data.GalleryLoader;
import com.ralreria.gallerynext.data.GroupManager;
import com.ralreria.gallerynext.data.GroupingStrategy;
import com.ralreria.gallerynext.data.ProviderWrapper;
import com.ralreria.gallerynext.movie.MovieActivity;
import com.ralreria.gallerynext.util.GalleryUtils;
import com.ralreria.gallerynext.views.HeaderGridView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own item-click listener, loader callback and multi-choice listener, so grid taps,
 * loads and selection all route through this instance and share mGrid and mGroupViewerAdapter.
 */
public class GroupViewerFragment extends Fragment implements
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        AbsListView.MultiChoiceModeListener {

    private static final String PARAM_BUCKET = "bucket";
    private static final String PARAM_TITLE = "title";
    private static final String PARAM_DESCRIPTION = "description";
    private static final String PARAM_GROUP_TAG = "group-tag";

    private static final String TAG = GroupViewerFragment.class.getSimpleName();

    /**
     * Requested thumbnail size in pixels, used both for the grid cells and for the header images
     * loaded through Ion.
     */
    private static final int GRID_WIDTH = 350;
    private static final int GRID_HEIGHT = 350;
    /**
     * The fully qualified class name becomes the last path segment of
     * GROUPVIEW_PROVIDER_NOTIFICATION_URI, and MyGroupLoader's observer compares incoming URIs
     * against it.
     */
    private static final String NOTIFICATION_URI_SELF_SEGMENT = GroupViewerFragment.class.getName();
    /**
     * Child of the provider notification URI. It is passed to deleteMediaItem, so this fragment's
     * own deletions can be told apart from other changes.
     */
    public static final Uri GROUPVIEW_PROVIDER_NOTIFICATION_URI = ProviderWrapper.PROVIDER_NOTIFICATION_URI
            .buildUpon().appendEncodedPath(NOTIFICATION_URI_SELF_SEGMENT).build();

    private HeaderGridView mGrid;
    private String mBucketName;
    private String mGroupTitle;
    private String mGroupDescription;
    private String mGroupTag;
    /**
     * Column count set on mGrid in both onViewCreated and onConfigurationChanged.
     */
    private int mNumColumns;
    private PhotoGridAdapter mGroupViewerAdapter;
    /**
     * Shared header zoom animation. Every start schedules the next header image, which forms the
     * slideshow loop.
     */
    private ScaleAnimation mAnimation;
    private Resources mResources;
    /**
     * Inflated lazily on the first updateHeaderView call. updateHeaderCount depends on it already
     * existing.
     */
    private View mHeaderView;

    /**
     * Adds the fragment over whatever is in R.id.content rather than replacing it, and records the
     * transaction on the back stack so Back or popBackStack removes it again. The four animations
     * are enter, exit, pop-enter and pop-exit, so leaving slides this view out to the right.
     * setHasOptionsMenu is required before onCreateOptionsMenu will be called.
     */
    public static void createAndShow(Activity context, String bucket, String title, String description, String groupTag) {
        GroupViewerFragment fragment = new GroupViewerFragment();
        fragment.setHasOptionsMenu(true);

        Bundle args = new Bundle();
        args.putString(PARAM_BUCKET, bucket);
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_DESCRIPTION, description);
        args.putString(PARAM_GROUP_TAG, groupTag);

        fragment.setArguments(args);

        FragmentTransaction transaction = context.getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_right, R.anim.slide_out_right);
        transaction.add(R.id.content, fragment, TAG);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResources = getResources();

        // Arguments come from createAndShow; getArguments returns null for a fragment that never
        // had setArguments called.
        Bundle args = getArguments();
        mBucketName = args.getString(PARAM_BUCKET);
        mGroupTitle = args.getString(PARAM_TITLE);
        mGroupDescription = args.getString(PARAM_DESCRIPTION);
        mGroupTag = args.getString(PARAM_GROUP_TAG);

        // When the group tag maps to a strategy, that strategy reformats the title and
        // description; otherwise the raw argument strings are shown.
        GroupingStrategy strategy = GroupManager.getInstance(getActivity()).getGroupingStrategy(mGroupTag);

        if (strategy != null) {
            mGroupTitle = strategy.formatName(getActivity(), mGroupTitle);
            mGroupDescription = strategy.formatDescription(getActivity(), mGroupDescription);
        }

        // Zooms the header image from 1x to 2x about its centre over 30 seconds at a constant
        // rate.
        mAnimation = new ScaleAnimation(1f, 2f, 1f, 2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mAnimation.setDuration(30000);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Eight seconds into each zoom the next header image is requested. Its callback
                // restarts this animation, which schedules the following one, so the header keeps
                // cycling until onDestroy removes the callback.
                mGrid.postDelayed(mUpdateHeaderRunnable, 8000);
            }
            @Override
            public void onAnimationEnd(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.group_content, null, false);

        mGrid = (HeaderGridView)v.findViewById(android.R.id.list);
        mGrid.setOnItemClickListener(this);
        mGrid.setMultiChoiceModeListener(this);
        mGrid.setOnTouchListener(new ActionBarAutoHide(getActivity()));

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.slide, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation pops the back-stack entry that createAndShow added.
                getActivity().getFragmentManager().popBackStack();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Handle grid data and display
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Column count is twice the screen width in whole inches, minus one, and integer division
        // drops the fraction. For example, 1080 px at 480 dpi gives 2 inches and 3 columns, and
        // 1600 px at 320 dpi gives 5 inches and 9 columns.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int dens = getResources().getDisplayMetrics().densityDpi;
        int widthInches = screenWidth/dens;
        mNumColumns = 2*widthInches -1;
        mGrid.setNumColumns(mNumColumns);

        // Loader id 0 with no arguments. The LoaderManager reuses an existing loader with this id,
        // so onLoadFinished can be delivered with an already loaded cursor.
        getLoaderManager().initLoader(0 /* id */, null /* args */, this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the columns with the same formula as onViewCreated, because rotation changes
        // the width in pixels.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int dens = getResources().getDisplayMetrics().densityDpi;
        int widthInches = screenWidth/dens;
        mNumColumns = 2*widthInches -1;
        mGrid.setNumColumns(mNumColumns);
    }

    /**
     * Re-runs the header update on the adapter's current cursor, so the next image is searched for
     * from wherever that cursor's position now stands.
     */
    Runnable mUpdateHeaderRunnable = new Runnable() {
        public void run() {
            updateHeaderView(mGroupViewerAdapter.getCursor());
        };
    };

    /**
     * Creates the header on first use and fills in the title and description. It then loads one
     * image: starting from the cursor's current position, it moves forward to the next item that
     * is not a video and fetches its thumbnail.
     */
    private void updateHeaderView(Cursor data) {

        if (mHeaderView == null) {
            mHeaderView = LayoutInflater.from(getActivity()).
                    inflate(R.layout.group_header, mGrid, false);
            mGrid.addHeaderView(mHeaderView, null, false);
        }

        final ImageView iv = (ImageView) mHeaderView.findViewById(R.id.group_header_image);
        TextView title = (TextView) mHeaderView.findViewById(R.id.group_header_title);
        final TextView subtitle = (TextView) mHeaderView.findViewById(R.id.group_header_subtitle);

        title.setText(mGroupTitle);
        subtitle.setText(mGroupDescription);
        // Hides the subtitle when the description is null or empty.
        subtitle.setVisibility(mGroupDescription == null || mGroupDescription.length() == 0 ? View.GONE : View.VISIBLE);

        FullPhotoItem item = new FullPhotoItem(data);
        // Wraps around: when the cursor sits on its last row, it is reset to before the first row
        // so that moveToNext starts again at row 0. If no image follows the current position, this
        // call requests nothing.
        if (item.isLast())
            item.moveToPosition(-1);
        while (item.moveToNext()) {
            if (!item.isVideo()) {
                AlphaAnimation anim = new AlphaAnimation(0, 1);
                anim.setDuration(5000);
                Ion.with(getActivity()).load(
                        PhotoGridAdapter.getItemUri(item, true, GRID_WIDTH, GRID_HEIGHT)).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {

                        // The first image is set directly. Each later one cross-fades over 5
                        // seconds from the image currently showing.
                        if (iv.getDrawable() == null)
                            iv.setImageBitmap(result);
                        else {
                            Drawable[] layers = new Drawable[2];
                            // Fade from the image shown, not from the whole previous transition.
                            layers[0] = iv.getDrawable() instanceof TransitionDrawable
                                    ? ((TransitionDrawable) iv.getDrawable()).getDrawable(1) : iv.getDrawable();
                            layers[1] = new BitmapDrawable(result);
                            TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
                            iv.setImageDrawable(transitionDrawable);
                            transitionDrawable.setCrossFadeEnabled(true);
                            transitionDrawable.startTransition(5000);
                        }
                        // Restarting the zoom fires onAnimationStart again, which posts the next
                        // header update.
                        iv.startAnimation(mAnimation);
                    }
                });

                // Only the first image found is loaded per call.
                break;
            }
        }
    }

    /**
     * Must run after updateHeaderView has created mHeaderView. The count serves both as the plural
     * quantity selector and as the format argument, and it is 0 when no adapter exists yet.
     */
    private void updateHeaderCount() {
        TextView groupCount = (TextView) mHeaderView.findViewById(android.R.id.summary);
        int count = mGroupViewerAdapter == null ? 0 : mGroupViewerAdapter.getCount();
        groupCount.setText(mResources.getQuantityString(R.plurals.number_of_photos, count, count));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending header update so it cannot run after the fragment is destroyed.
        mGrid.removeCallbacks(mUpdateHeaderRunnable);
        // Makes the action bar visible again when leaving, whatever state the grid's
        // ActionBarAutoHide listener left it in.
        getActivity().getActionBar().show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader takes the bucket and tag from fields that onCreate set.
        return new MyGroupLoader(getActivity(), mBucketName, mGroupTag);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The header is refreshed on every load, which requests a new image from this cursor's
        // position.
        updateHeaderView(data);
        // The first load creates and attaches the adapter; later loads only swap the cursor in.
        if(mGroupViewerAdapter == null) {
            mGroupViewerAdapter = new PhotoGridAdapter(getActivity(), data, GRID_WIDTH, GRID_HEIGHT);
            mGrid.setAdapter(mGroupViewerAdapter);
        } else {
            mGroupViewerAdapter.swapCursor(data);
        }

        // Runs after the adapter has the new cursor, so the count reflects this load.
        updateHeaderCount();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    /**
     * Collects checked items as a map from file path to an extension derived from MIME and media
     * type. Because the path is the key, checked rows sharing a path yield one entry. Positions
     * are the grid's own and are read back through getItemAtPosition.
     */
    private HashMap<String, String> getCheckedItems() {
        SparseBooleanArray checkedItems = mGrid.getCheckedItemPositions();
        HashMap<String, String> uris = new HashMap<String, String>();
        for (int i = 0; i < checkedItems.size(); i++) {
            int index = checkedItems.keyAt(i);
            boolean isChecked = checkedItems.get(index);
            if (isChecked) {
                Cursor c = (Cursor) mGrid.getItemAtPosition(index);
                FullPhotoItem item = new FullPhotoItem(c);
                uris.put(item.getData(),
                        GalleryUtils.getExtensionFromMime(item.getMimeType(), item.getMediaType()));
            }
        }
        return uris;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grid positions include the header, which is counted as one full row of columns. With one
        // header and 3 columns, tapped position 5 becomes adapter position 2.
        position -= mGrid.getHeaderViewCount() * mGrid.getNumColumns();

        Cursor cursor = (Cursor) mGroupViewerAdapter.getItem(position);
        FullPhotoItem item = new FullPhotoItem(cursor);

        // Videos go to MovieActivity with their file path as the data URI. Everything else opens
        // the fullscreen viewer, which reloads the same group through the group loader id, tag and
        // bucket, and starts at the tapped position.
        if (item.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            String path = item.getData();
            Uri uri = Uri.parse(path);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setClass(getActivity(), MovieActivity.class);
            startActivity(intent);
        } else {
            Bundle initialData = new Bundle();
            initialData.putInt("start-position", position);
            initialData.putInt("loader-id", FullscreenViewer.LOADER_GROUP);
            initialData.putString(PARAM_GROUP_TAG, mGroupTag);
            initialData.putString("group-bucket", mBucketName);

            ImageView v = (ImageView) view.findViewById(R.id.thumbnail_image);
            String uri = mGroupViewerAdapter.getItemUri(item);

            // The tapped cell's image view and holder are passed along for the transition into the
            // viewer.
            ViewHolder holder = (ViewHolder) view.getTag();

            GalleryUtils.startFullScreenActivity(getActivity(), v, uri, initialData, holder);
        }
    }

    /**
     * Starts the fullscreen viewer in slide mode at item 0 with no source view, and does nothing
     * when the group is empty. It needs the adapter to exist. The first item's URI must carry
     * numeric width and height query parameters, which are passed on as the image size.
     */
    public void onSlideShowClick() {

        if (mGroupViewerAdapter.getCount() == 0) return;

        Cursor cursor = (Cursor)mGroupViewerAdapter.getItem(0);
        FullPhotoItem item = new FullPhotoItem(cursor);

        String uri = mGroupViewerAdapter.getItemUri(item);
        Uri parsedUri = Uri.parse(uri);

        Bundle initialData = new Bundle();
        initialData.putInt("start-position", 0);
        initialData.putInt("loader-id", FullscreenViewer.LOADER_GROUP);
        initialData.putString(PARAM_GROUP_TAG, mGroupTag);
        initialData.putString("group-bucket", mBucketName);
        initialData.putInt(".imageWidth", Integer.parseInt(parsedUri.getQueryParameter("width")));
        initialData.putInt(".imageHeight", Integer.parseInt(parsedUri.getQueryParameter("height")));
        initialData.putBoolean(".slideMode", true);

        GalleryUtils.startFullScreenActivity(getActivity(), null, uri, initialData, null);
    }

    private void updateSelectedTitle(ActionMode mode) {
        final int checkedCount = mGrid.getCheckedItemCount();
        mode.setTitle(getResources().getQuantityString(R.plurals.number_of_items_selected,
                checkedCount, checkedCount));
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        updateSelectedTitle(mode);
        // Redraws the cells so their checked state shows.
        mGroupViewerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.grid_menu, menu);
        // Switches the cells into selection display until onDestroyActionMode turns it off.
        mGroupViewerAdapter.setSelectionMode(true);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the menu was left unchanged.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_delete: {
                HashMap<String, String> uris = getCheckedItems();
                // Cloned because finishing the action mode below clears the grid's checked
                // positions, while the deletion callbacks read them later.
                final SparseBooleanArray checkedItems = mGrid.getCheckedItemPositions().clone();
                // True when the number of distinct checked paths equals the item count, for
                // example 4 checked of 4. The second callback then leaves the emptied group,
                // unless the fragment has been detached.
                final boolean finishOnDelete = mGroupViewerAdapter.getCount() == uris.size();
                GalleryUtils.deleteMediaItem(GROUPVIEW_PROVIDER_NOTIFICATION_URI, true, getActivity(),
                        new Runnable() {
                            @Override
                            public void run() {
                                // Walks the checked positions from highest to lowest and posts
                                // each removal to the UI thread. Each removal position drops the
                                // header row the same way onItemClick does.
                                for (int i = checkedItems.size() - 1; i >= 0; i--) {
                                    final int index = checkedItems.keyAt(i);
                                    boolean isChecked = checkedItems.get(index);
                                    if (isChecked) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mGroupViewerAdapter.removePage(index - mGrid.getHeaderViewCount() * mGrid.getNumColumns());
                                                updateHeaderCount();
                                            }
                                        });
                                    }
                                }
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                if (finishOnDelete && !isDetached()) {
                                    getFragmentManager().popBackStack();
                                }
                            }
                        }, uris.keySet().toArray(new String[uris.size()]));
                GalleryUtils.startDeleteService(getActivity().getBaseContext());
                mode.finish();
            } break;
            case R.id.action_share: {
                DownloadHelper helper = new DownloadHelper(getActivity());
                // The checked files are prepared by DownloadHelper and then sent together in one
                // ACTION_SEND_MULTIPLE intent of any MIME type.
                helper.startDownload(getCheckedItems(),
                        new DownloadHelper.DownloadCallback() {
                            @Override
                            public void onDownloadCompleted(ArrayList<Uri> uris) {
                                // Sharing is skipped if the fragment was removed while the
                                // download ran.
                                if (isAdded()) {
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                    shareIntent.setType("*/*");
                                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                    startActivity(shareIntent);
                                }
                            }
                        }
                    );
                mode.finish();
            } break;
            default:
                result = false;
        }
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Leaves selection display whenever the action mode ends, including through the
        // mode.finish calls above.
        mGroupViewerAdapter.setSelectionMode(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns to the previous screen when a load has already happened and produced no items.
        // Before the first load the adapter is null, so nothing is popped.
        if (mGroupViewerAdapter != null && mGroupViewerAdapter.getCount() == 0) {
            getActivity().getFragmentManager().popBackStack();
        }
    }

    /**
     * CursorLoader whose query is supplied by loadInBackground. It reloads when the provider
     * notification URI tree reports a change.
     */
    private static class MyGroupLoader extends CursorLoader {
        private String mBucket;
        private String mGroupTag;

        /**
         * The Handler runs onChange on the looper of the thread that creates the loader, which is
         * the thread calling onCreateLoader.
         */
        private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Skips URIs ending in this fragment's own segment, since those deletions already
                // removed their pages from the adapter. Any other change calls onContentChanged,
                // and a started loader then reloads.
                if (!NOTIFICATION_URI_SELF_SEGMENT.equals(uri.getLastPathSegment())) {
                    onContentChanged();
                }
            }
        };

        private MyGroupLoader(Activity activity, String bucket, String groupTag) {
            super(activity);
            mBucket = bucket;
            mGroupTag = groupTag;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Registered on every start, in place of the last start's registration; onReset
            // unregisters the observer.
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
            // Descendants are included, so GROUPVIEW_PROVIDER_NOTIFICATION_URI also reaches
            // onChange and is filtered there.
            getContext().getContentResolver().registerContentObserver(
                    ProviderWrapper.PROVIDER_NOTIFICATION_URI, true, mContentObserver);
        }

        @Override
        protected void onReset() {
            // Loading is stopped (and the loaded cursor closed) before the observer is removed, so
            // no reload is triggered during reset.
            super.onReset();
            onStopLoading();
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
        }

        @Override
        public Cursor loadInBackground() {
            // The group tag selects the strategy that builds the cursor of images and videos for
            // the bucket.
            GroupManager groupManager = GroupManager.getInstance(getContext());
            GroupingStrategy groupStrategy = groupManager.getGroupingStrategy(mGroupTag);

            Cursor cursor = groupStrategy.getPhotoItemCursorForBucket(getContext(), mBucket,
                    GalleryLoader.MediaType.IMAGES_AND_VIDEOS);

            // Ensure the cursor is filled and return it
            cursor.getCount();
            return cursor;
        }
    }
}
