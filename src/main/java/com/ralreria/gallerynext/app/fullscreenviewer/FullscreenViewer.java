/*
 * Shows media items full screen in a swipeable pager, fed either by a cursor loader picked from
 * the intent extras (whole gallery or one group bucket) or by the single data URI of the intent.
 * On a fresh start, a thumbnail of the tapped item is placed over its grid cell and zoomed to full
 * size while the black background fades in. Once cleanupThumbAnimation runs, the pager shows and
 * the thumbnail fades out. One shared Handler drives the timed hiding of the system bars and
 * details pane and each slideshow step; taps, menus, panel slides and pause cancel or reschedule
 * these runnables. Menu actions download the current item to a temporary file before sharing,
 * editing or setting a wallpaper, delete it behind an undo bar, or cast it through a MediaRouter
 * route.
 */
package com.ralreria.gallerynext.app.fullscreenviewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.AsyncTaskLoader;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.MediaRouteChooserDialog;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.app.DataSourceTypeActivity;
import com.ralreria.gallerynext.common.BaseLoader;
import com.ralreria.gallerynext.common.ImageDetailsTask;
import com.ralreria.gallerynext.common.UndoBarController;
import com.ralreria.gallerynext.data.DataSourceType;
import com.ralreria.gallerynext.data.DataSourceTypeManager;
import com.ralreria.gallerynext.data.FullPhotoItem;
import com.ralreria.gallerynext.data.GalleryLoader;
import com.ralreria.gallerynext.data.GroupManager;
import com.ralreria.gallerynext.data.GroupingStrategy;
import com.ralreria.gallerynext.data.ProviderWrapper;
import com.ralreria.gallerynext.movie.MovieActivity;
import com.ralreria.gallerynext.util.GalleryUtils;
import com.ralreria.gallerynext.views.GalleryViewPager;
import com.ralreria.gallerynext.views.SlidingUpPanelLayout;
import com.ralreria.route.LocalMediaServer;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.ResponseCacheMiddleware;
import com.koushikdutta.async.http.libcore.DiskLruCache;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.bitmap.BitmapInfo;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.loader.MediaFile;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Locale;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FullscreenViewer extends DataSourceTypeActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        UndoBarController.UndoListener, UndoBarController.UndoBarTimedOutListener,
        SlidingUpPanelLayout.PanelSlideListener {
    /**
     * Milliseconds the bars and details pane stay visible before mEnableFullScreen hides them
     * again; used after a tap re-shows them, after the thumbnail fade, after a menu panel closes
     * and when the pane's slide offset reaches 1.
     */
    private static final long GO_FULL_SCREEN_DELAY = 4000;
    /**
     * Base system UI flags shared by both full-screen runnables: the content is laid out behind
     * stable bars, so showing or hiding the bars does not resize or reflow the pager.
     */
    private static final int sSystemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    private final SimpleDateFormat mSimpleDateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * Shared by the thumbnail zoom and the background alpha animation so that both end at the same
     * moment.
     */
    public static final int THUMBNAIL_TRANSITION_DURATION_MS = 400;
    /**
     * Full wake lock held only while a slideshow runs; exitSlideMode, onPause and the slideshow's
     * last step release it.
     */
    private PowerManager.WakeLock mWakeLock;
    private PowerManager powerManager;
    /**
     * Grid position of the tapped item; getStartPosition checks this cursor row first before
     * scanning the whole cursor.
     */
    public static final String PARAM_START_POSITION = "start-position";

    /**
     * Selects which loader onCreateLoader builds: LOADER_GALLERY, LOADER_GROUP or LOADER_SINGLE.
     */
    public static final String PARAM_LOADER_ID = "loader-id";

    /**
     * Read by the LOADER_GROUP loader: the tag picks the grouping strategy from GroupManager and
     * the bucket picks the items within it.
     */
    public static final String PARAM_GROUP_TAG = "group-tag";
    public static final String PARAM_GROUP_BUCKET = "group-bucket";

    public static final String PARAM_IMAGE_URI = "image-uri";

    /**
     * LOADER_SINGLE is chosen whenever the intent carries a data URI, whatever the extras say; the
     * other two come from PARAM_LOADER_ID.
     */
    public static final int LOADER_GALLERY = 1;
    public static final int LOADER_GROUP = 2;
    public static final int LOADER_SINGLE = 3;

    /**
     * Last path segment of this activity's own notification URI; mContentObserver compares against
     * it to skip reloads for changes made from here.
     */
    private static final String NOTIFICATION_URI_SELF_SEGMENT =
            FullscreenViewer.class.getName();
    /**
     * Passed as the notification URI to the delete and undo helpers; since its last segment is the
     * self segment, mContentObserver ignores a change reported on it, so the pager is not rebuilt
     * in the middle of a delete or undo.
     */
    public static final Uri FULLSCREEN_PROVIDER_NOTIFICATION_URI =
            Uri.parse(ProviderWrapper.PROVIDER_NOTIFICATION_URI + "/" +
            NOTIFICATION_URI_SELF_SEGMENT);

    public static final String TAG = FullscreenViewer.class.getSimpleName();

    /**
     * One handler for the auto-hide, re-show and slideshow runnables, so
     * removeCallbacksAndMessages(null) on it cancels all of them at once.
     */
    private Handler mHandler = new Handler();
    /**
     * Screen size in pixels from the display metrics; the default cell and decode size when the
     * intent extras give none.
     */
    private int mViewWidth;
    private int mViewHeight;
    private GalleryViewPager mPager;
    private View mDetailsView;
    /**
     * Reused by mContentObserver to restart the same loader, with the intent's extras as
     * arguments.
     */
    public int mLoaderId;
    private int mStartPosition;
    /**
     * Wraps the loaded cursor; castCurrent moves it to the row of the current page. It stays unset
     * in single-URI mode.
     */
    private FullPhotoItem mPhotoItem;
    private ColorDrawable mBackground;
    /**
     * Ion's response disk cache; getCachedUri looks up already downloaded remote images in it.
     */
    private DiskLruCache mDiskCache;
    /**
     * Set after an edit returns RESULT_OK, so the next load opens at page 0 instead of the start
     * position; onLoadFinished clears it after one use.
     */
    private boolean mGoToFirstAfterLoad = false;
    /**
     * Download progress dialog for downloadCurrentImage; shown only for items whose URI has
     * local=0.
     */
    private ProgressDialog mDialog;
    private UndoBarController mUndoBarController;
    /**
     * Data URI of the intent. When set, the viewer shows only that item, delete and cast are
     * hidden, and share, edit and wallpaper use this URI directly without downloading.
     */
    private Uri mSingleUri;
    // Reloads on provider changes that were not triggered by this activity
    private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Restarting discards the old cursor and builds a new loader. forceLoad is needed
            // because the anonymous AsyncTaskLoaders here do not override onStartLoading, so they
            // would not start a load on their own.
            if (!NOTIFICATION_URI_SELF_SEGMENT.equals(uri.getLastPathSegment())) {
                getLoaderManager().restartLoader(
                        mLoaderId, getIntent().getExtras(), FullscreenViewer.this).forceLoad();
            }
        }
    };
    /**
     * Cache file that castCurrent last handled; a repeated call for the same file returns early,
     * and the file's download callback clears it so the follow-up call can proceed.
     */
    File currentFile;
    /**
     * Remote playback ids from the latest control-request result; createRemotePlaybackIntent sends
     * them with each request, and a null sessionId makes castCurrent start a session first.
     */
    String itemId;
    String sessionId;

    /**
     * Route picked in the cast chooser; castCurrent does nothing while this is null.
     */
    MediaRouter.RouteInfo routeInfo;
    /**
     * Serves the cast file over HTTP to routes of other packages; a new server replaces the old
     * one on each such cast, and onDestroy stops it.
     */
    LocalMediaServer localMediaServer;

    /**
     * Hides bars and pane only when the bars are showing and the details panel is not expanded.
     * The isDestroyed check covers a delayed post that fires after the activity is gone.
     */
    private Runnable mEnableFullScreen = new Runnable() {
        @Override
        public void run() {
            if (!FullscreenViewer.this.isDestroyed() && getActionBar().isShowing() &&
                    !mSlidingLayout.isExpanded()) {
                // With IMMERSIVE_STICKY, an edge swipe shows the bars only briefly and leaves
                // these flags set, so the viewer stays in full-screen mode.
                int flags = sSystemUiVisibility | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                getWindow().getDecorView().setSystemUiVisibility(flags);
                mSlidingLayout.hidePane();
            }
        }
    };
    /**
     * Shows bars and pane again and re-arms the auto-hide, so they stay visible for
     * GO_FULL_SCREEN_DELAY unless another tap hides them first.
     */
    private Runnable mDisableFullScreen = new Runnable() {
        @Override
        public void run() {
            if (!FullscreenViewer.this.isDestroyed() && !getActionBar().isShowing()) {
                getWindow().getDecorView().setSystemUiVisibility(
                        sSystemUiVisibility);
                mHandler.postDelayed(mEnableFullScreen, GO_FULL_SCREEN_DELAY);
                mSlidingLayout.showPane();
            }
        }
    };
    /**
     * Tap handler for a full image page: for an image it toggles full-screen mode, and for a video
     * it opens MovieActivity on the item's URI.
     */
    PhotoViewAttacher.OnViewTapListener mFullImageListener = new PhotoViewAttacher
            .OnViewTapListener() {
        @Override
        public void onViewTap(View view, final float x, final float y) {
            // In pager mode, the type comes from the "type" query parameter of the current page's
            // DATA value. In single-URI mode, every tap counts as an image, so a single video
            // cannot be opened from here.
            Uri singleUri = mSingleUri != null ? mSingleUri : Uri.parse(mPagerAdapter
                    .mCurrentImageHolder.getContentValues().getAsString(
                            MediaStore.Images.Media.DATA));
            String type = mSingleUri != null ? "image"
                    : singleUri.getQueryParameter("type");

            if ("image".equals(type)) {
                // Drops any pending auto-hide or re-show first, so a stale delayed hide cannot
                // undo the toggle made just below.
                mHandler.removeCallbacksAndMessages(null);
                if (getActionBar().isShowing()) {
                    mEnableFullScreen.run();
                } else {
                    mDisableFullScreen.run();
                }
            } else if ("video".equals(type)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, singleUri);
                intent.setClass(mPagerAdapter.mActivity, MovieActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Request code for the edit intent; onActivityResult checks it together with RESULT_OK.
     */
    private static final int REQUEST_EDIT = 100;
    /**
     * Kept from onCreateOptionsMenu for toggleMenuItem; null until the menu has been created.
     */
    private Menu mMenu;
    private FullscreenAdapter mPagerAdapter;
    private ImageView mThumbnailView;
    /**
     * The running enter zoom; its end action sets this back to null, so a non-null value means the
     * zoom is still in progress.
     */
    protected ViewPropertyAnimator mZoomInTransition;
    private MediaRouter mRouter;
    private MediaRouter.Callback mCallback;
    private SlidingUpPanelLayout mSlidingLayout;

    /**
     * Maps a remote item URI to the file: URI of its entry in Ion's disk cache when that file
     * already exists, and returns the input unchanged otherwise. Items marked local=1, URIs
     * without an authority and authorities with no provider or loader pass straight through. Any
     * exception while building the key is printed and the original URI is returned.
     */
    protected String getCachedUri(String uri) {
        Uri lUri = Uri.parse(uri);
        String local = lUri.getQueryParameter("local");
        if (TextUtils.isEmpty(local) || !local.equals("1")) {
            String authority = lUri.getAuthority();
            if (!TextUtils.isEmpty(authority)) {
                DataSourceType provider =
                        DataSourceTypeManager.getProviderForAuthority(authority);
                if (provider != null) {
                    @SuppressWarnings("rawtypes")
                    BaseLoader loader = provider.getLoader(this);
                    if (loader != null) {
                        try {
                            // The provider's loader turns the item URI into the content URL that
                            // is actually fetched, and the cache key is the one
                            // ResponseCacheMiddleware computes for that URL.
                            URI aUri = URI.create(loader.getContentUrl(lUri));
                            String key = ResponseCacheMiddleware.uriToKey(aUri);
                            File f = mDiskCache.getFile(key, 1);
                            if (f.exists()) {
                                uri = f.toURI().toString();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return uri;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // notifyForDescendants is true, so changes reported on sub-URIs such as
        // FULLSCREEN_PROVIDER_NOTIFICATION_URI also reach the observer, which then filters them by
        // their last segment.
        getContentResolver().registerContentObserver(ProviderWrapper.PROVIDER_NOTIFICATION_URI, true, mContentObserver);

        getWindow().getDecorView().setSystemUiVisibility(sSystemUiVisibility);
        setTitle(null);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            int color = getResources().getColor(R.color.action_bar_background);
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The first auto-hide is scheduled at 2 s, shorter than GO_FULL_SCREEN_DELAY;
            // mEnableFullScreen still checks that the bars show and the panel is not expanded.
            mHandler.postDelayed(mEnableFullScreen, 2000);
        }

        setContentView(R.layout.full_screen);

        mDetailsView = findViewById(R.id.details_view);
        mSlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        mSlidingLayout.setPanelSlideListener(this);

        // Ion's default instance owns this cache; getCachedUri reads it to show a remote thumbnail
        // without fetching it again.
        mDiskCache = Ion.getDefault(this).configure().getResponseCache().getDiskLruCache();

        // This activity is both the undo listener and the timeout listener, so an undo lands in
        // onUndo and an expiry lands in onUndoBarTimedOut.
        mUndoBarController = new UndoBarController(
                findViewById(R.id.undobar),
                this,
                this);

        mPager = (GalleryViewPager) findViewById(R.id.pager);
        mPager.setPageTransformer(true, new DepthPageTransformer());
        // Any touch on the pager stops the slideshow and restores the depth transformer. If the
        // undo bar is showing, the touch commits the pending delete, and the viewer closes when no
        // page is left. Returning false lets the pager still handle the touch as a swipe.
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                exitSlideMode();
                mPager.setPageTransformer(true, new DepthPageTransformer());
                mPager.setSlideShowMode(false);
                if (findViewById(R.id.undobar).getVisibility() == View.VISIBLE) {
                    GalleryUtils.startDeleteService(getBaseContext());

                    if (mPagerAdapter.getCount() == 0) {
                        finish();
                    }
                }
                mUndoBarController.hideUndoBar(true);
                return false;
            }
        });
        mThumbnailView = (ImageView) findViewById(R.id.thumbnail);
        mDialog = new ProgressDialog(this);
        mDialog.setTitle(R.string.downloading_image_title);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen fully on during a slideshow; ON_AFTER_RELEASE lets it
        // stay on a little longer after the lock is released.
        mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "My Tag");


        final Bundle args = getIntent().getExtras();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mViewWidth = metrics.widthPixels;
        mViewHeight = metrics.heightPixels;

        // A data URI switches the whole activity into single-item mode; the thumbnail pre-load
        // below is skipped for it.
        mSingleUri = getIntent().getData();

        // Pre-loads the tapped item, given by the ".uri" extra, into the thumbnail view. Local
        // items are decoded at the grid cell size ".imageWidth" × ".imageHeight", which defaults
        // to the screen size. Remote items are read from Ion's cache file when one exists.
        if (mSingleUri == null && args != null) {
            int imageWidth = args.getInt(".imageWidth", mViewWidth);
            int imageHeight = args.getInt(".imageHeight", mViewHeight);
            String uri = getIntent().getStringExtra(".uri");
            Builders.ImageView.F<?> builder =
                    Ion.with(mThumbnailView).animateGif(false);
            Uri lUri = Uri.parse(uri);
            String local = lUri.getQueryParameter("local");

            // Doing so for local images
            if (!TextUtils.isEmpty(local) && local.equals("1")) {
                // centerCrop at the cell size makes the thumbnail match the cropped grid cell it
                // zooms out of.
                builder.resize(imageWidth, imageHeight).centerCrop();
            }
            else {
                uri = getCachedUri(uri);
            }

            builder
            .error(R.drawable.gallery_placeholder)
            .load(uri);
        }
        // With a data URI the single loader runs; with extras the id comes from PARAM_LOADER_ID;
        // with neither, no loader is started and the pager stays empty. forceLoad is needed here
        // as well, because the anonymous loaders do not start on their own.
        if (mSingleUri != null) {
            mLoaderId = LOADER_SINGLE;
            getLoaderManager().initLoader(mLoaderId, args, this).forceLoad();
        } else if (args != null) {
            mStartPosition = args.getInt(FullscreenViewer.PARAM_START_POSITION, 0);
            // Without the extra, the loader id defaults to LOADER_GALLERY.
            mLoaderId = args.getInt(FullscreenViewer.PARAM_LOADER_ID, LOADER_GALLERY);
            getLoaderManager().initLoader(mLoaderId, args, this).forceLoad();
        }

        // Its alpha is animated from 0 to 255 in runEnterAnimation; after a recreation no
        // animation runs and the drawable keeps its default opaque alpha.
        mBackground = new ColorDrawable(Color.BLACK);

        findViewById(R.id.root).setBackground(mBackground);

        // The enter zoom runs only on a fresh start; after a configuration change the thumbnail
        // stays at its laid-out position.
        if (savedInstanceState == null) {
            ViewTreeObserver observer = mThumbnailView.getViewTreeObserver();

            if (observer != null) {
                // Waits for the first pre-draw, when layout has placed the thumbnail, so its
                // screen position and size are known. The listener removes itself first, so this
                // runs only once.
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        mThumbnailView.getViewTreeObserver().removeOnPreDrawListener(this);

                        int top = 0;
                        int left = 0;
                        int viewWidth = mViewWidth;
                        int viewHeight = mViewHeight;

                        if (args != null) {
                            top = args.getInt(".top", top);
                            left = args.getInt(".left", left);
                            viewWidth = args.getInt(".viewWidth", mViewWidth);
                            viewHeight = args.getInt(".viewHeight", mViewHeight);
                        }

                        int[] locationOnScreen = new int[2];
                        mThumbnailView.getLocationOnScreen(locationOnScreen);
                        // Offsets from the thumbnail's laid-out corner to the grid cell's corner.
                        // Example: a cell at left 100, top 300, and a thumbnail laid out at screen
                        // (0, 0) give a translation of (100, 300).
                        final float translationX = left - locationOnScreen[0];
                        final float translationY = top - locationOnScreen[1];

                        // Figure out the scale values to use
                        final float startScaleX = (float) viewWidth / mThumbnailView.getWidth();
                        // Example: a 270 px wide cell and a 1080 px wide thumbnail give
                        // startScaleX = 270 / 1080 = 0.25, so the thumbnail starts as large as the
                        // cell.
                        final float startScaleY = (float) viewHeight / mThumbnailView.getHeight();
                        runEnterAnimation(startScaleX, startScaleY, translationX, translationY);

                        // Returning true lets this frame draw, already showing the starting
                        // transform, so the full-size thumbnail never flashes first.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Releases the wake lock and cancels the next slideshow step; the pager touch listener resets
     * the transformer and slide flag itself.
     */
    private void exitSlideMode() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        mHandler.removeCallbacks(mSlideShowRunnable);
    }

    /**
     * Keeps the screen on, switches to the zoom-fade transformer, and schedules the first step
     * after 1 s.
     */
    private void enterSlideMode() {
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
        mPager.setPageTransformer(true, new ZoomOutFadePageTransformer());
        mPager.setSlideShowMode(true);
        mHandler.postDelayed(mSlideShowRunnable, 1000);
    }
    /**
     * Unregisters the observer, selects the default route so a cast route chosen here does not
     * stay selected, stops the local media server, and commits any deletes still pending.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mContentObserver);
        MediaRouter.getInstance(this).getDefaultRoute().select();
        cleanupLocalMediaServer();
        GalleryUtils.startDeleteService(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops every pending runnable of mHandler: auto-hide and slideshow steps.
        mHandler.removeCallbacksAndMessages(null);

        // The null check covers a pause before onCreate reached the wake lock's creation.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

    }

    /**
     * Pivot (0, 0) makes scale and translation both refer to the top-left corner, so the starting
     * transform puts the thumbnail exactly over the grid cell; it then grows to its laid-out size
     * and place.
     */
    public void runEnterAnimation(float startScaleX, float startScaleY,
            float translationX, float translationY) {
        mThumbnailView.setPivotX(0);
        mThumbnailView.setPivotY(0);
        mThumbnailView.setScaleX(startScaleX);
        mThumbnailView.setScaleY(startScaleY);
        mThumbnailView.setTranslationX(translationX);
        mThumbnailView.setTranslationY(translationY);
        
        mZoomInTransition = mThumbnailView.animate().setDuration(THUMBNAIL_TRANSITION_DURATION_MS)
            .scaleX(1)
            .scaleY(1)
            .translationX(0)
            .translationY(0)
            .setInterpolator(new AccelerateInterpolator())
            .withEndAction(new Runnable() {
                @Override
                public void run() {
                    mZoomInTransition = null;
                }
            });

        // Animates ColorDrawable's alpha property through setAlpha, from fully transparent to
        // opaque over the same duration as the zoom.
        ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0, 255);
        bgAnim.setDuration(THUMBNAIL_TRANSITION_DURATION_MS);
        bgAnim.start();
    }

    /**
     * Shows the pager beneath the thumbnail and fades the thumbnail out; when the fade ends, the
     * thumbnail is removed from layout and the auto-hide is scheduled.
     */
    void cleanupThumbAnimation() {
        mPager.setVisibility(View.VISIBLE);
        mThumbnailView.animate()
            .alpha(0f)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mThumbnailView.setVisibility(View.GONE);
                    mHandler.postDelayed(mEnableFullScreen, GO_FULL_SCREEN_DELAY);
                }
            });
    }

    /**
     * Moves one page at a time: if the next page is already loaded, it moves there and waits 10.1
     * s; otherwise it checks again after 2 s. Example: with 5 pages and page 4 showing, the next
     * position 5 is not below 5, so the wake lock is released and the viewer finishes.
     */
    private Runnable mSlideShowRunnable = new Runnable() {

        @Override
        public void run() {
            // Removing itself first keeps at most one step pending, even when the runnable is run
            // while another post is still queued.
            mHandler.removeCallbacks(mSlideShowRunnable);
            int newItemPosition = mPager.getCurrentItem() + 1;
            if (newItemPosition < mPagerAdapter.getCount()) {
                // Wait until the image is fully loaded
                if (mPagerAdapter.getLoadedPageIds().contains(newItemPosition)) {
                    mPager.setCurrentItem(newItemPosition, true);
                    mHandler.postDelayed(this, 10100);
                }
                else {
                    mHandler.postDelayed(this, 2000);
                }
            }
            else {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                finish();
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        // The ".slideMode" extra makes the loader fetch images only and hides the bars at once,
        // before any loading starts.
        boolean slideshow = getIntent().getExtras() != null &&
                getIntent().getExtras().getBoolean(".slideMode");

        if (slideshow) {
            mEnableFullScreen.run();
        }

        final GalleryLoader.MediaType type =
                slideshow ? GalleryLoader.MediaType.IMAGES_ONLY : GalleryLoader.MediaType.IMAGES_AND_VIDEOS;

        AsyncTaskLoader<Cursor> loader = null;
        switch (id) {
            case LOADER_GROUP: {
                loader = new AsyncTaskLoader<Cursor>(this) {
                    @Override
                    public Cursor loadInBackground() {
                        GroupManager mgr = GroupManager.getInstance(getApplicationContext());
                        // args are the bundle given to initLoader or restartLoader, which is the
                        // intent's extras in both cases.
                        String tag = args.getString(PARAM_GROUP_TAG);
                        GroupingStrategy groupingStrategy = mgr.getGroupingStrategy(tag);
                        String bucket = args.getString(PARAM_GROUP_BUCKET);

                        return groupingStrategy.getPhotoItemCursorForBucket(
                                FullscreenViewer.this, bucket, type).getWrappedCursor();
                    }
                };
                break;
            }

            // The single-item loader yields a null cursor; onLoadFinished checks this id first, so
            // the null result does not close the viewer.
            case LOADER_SINGLE: {
                loader = new AsyncTaskLoader<Cursor>(this) {
                    @Override
                    public Cursor loadInBackground() {
                        return null;
                    }
                };
                break;
            }

            // Any other id falls back to the gallery loader of the current data source type.
            case LOADER_GALLERY:
            default:
                loader = new GalleryLoader(this, DataSourceTypeManager.getDataSourceType(this),
                        type);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // For a list loader, a null or empty cursor closes the viewer, for example after a reload
        // once the last item was deleted.
        if (loader.getId() != LOADER_SINGLE && (data == null || data.getCount() == 0)) {
            finish();
        } else {
            if (loader.getId() == LOADER_SINGLE) {
                // The adapter is built from the URI alone; mPhotoItem is not set in this mode.
                mPagerAdapter = new FullscreenAdapter(this, mSingleUri);
                mPager.setAdapter(mPagerAdapter);
            } else {
                int pos = 0;
                // Without the post-edit flag, the page of the tapped item is searched for in the
                // new cursor, so a reload after other changes keeps showing it.
                if (!mGoToFirstAfterLoad) {
                    pos = getStartPosition(data);
                }
                mGoToFirstAfterLoad = false;
                // A new wrapper and a new adapter are made on each load, so all page views are
                // rebuilt and the pager position is set explicitly.
                mPhotoItem = new FullPhotoItem(data);
                mPagerAdapter = new FullscreenAdapter(this);
                mPager.setAdapter(mPagerAdapter);
                mPager.setCurrentItem(pos);
            }

            Bundle extras = getIntent().getExtras();
            // Each load that finishes with the slide flag set enters slide mode and hides the pane
            // again.
            if (extras != null &&
                    extras.getBoolean(".slideMode") == Boolean.TRUE) {
                enterSlideMode();
                mSlidingLayout.hidePane();
            }
        }
    }

    /**
     * Finds the cursor row whose stripped DATA equals the stripped ".uri" extra, and returns 0
     * when none matches. The grid position is checked first; a full scan from row 0 follows only
     * if that row differs. Example: start 7, but an item was added before it, so row 7 fails and
     * the scan finds the item at row 8. The cursor is left at its first row.
     */
    private int getStartPosition(Cursor data) {
        String selectedPic = getIntent().getExtras().getString(".uri");

        selectedPic = GalleryUtils.stripUri(selectedPic);

        int pos = 0;
        // Look it up in the cursor using a PhotoItem
        FullPhotoItem fpi = new FullPhotoItem(data);
        // Starting from the position we had in the grid...
        if (data.moveToPosition(mStartPosition) &&
                GalleryUtils.stripUri(fpi.getData()).equals(selectedPic)) {
            pos = mStartPosition;
        }

        // And from the begining, too
        else {
            // The cursor is known to be non-empty, because onLoadFinished closes the viewer on an
            // empty one before calling this.
            data.moveToFirst();
            do {
                if (GalleryUtils.stripUri(fpi.getData()).equals(selectedPic)) {
                    pos = data.getPosition();
                    break;
                }
            } while (data.moveToNext());
        }

        data.moveToFirst();

        return pos;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.full_screen, menu);
        mMenu = menu;

        // Delete and cast are offered only in pager mode, not for a single URI.
        menu.findItem(R.id.action_delete).setVisible(mSingleUri == null);
        menu.findItem(R.id.cast).setVisible(mSingleUri == null);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the auto-hide so the bars do not disappear under an open menu; onPanelClosed
     * schedules it again.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        mHandler.removeCallbacksAndMessages(null);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(mEnableFullScreen, GO_FULL_SCREEN_DELAY);
    }

    /**
     * Writes the current item's DATA URL, through Ion's "fullimage_cache" instance, into
     * "temp.<ext>" in the sharing folder, then passes the file to successCallback. Reusing one
     * name means each download overwrites the previous temporary file. Any failure shows a toast,
     * deletes the file and skips the callback.
     */
    private void downloadCurrentImage(final FutureCallback<File> successCallback) {
        // Cancels a dialog still showing from an earlier download before starting a new one.
        if (mDialog.isShowing()) {
            mDialog.cancel();
        }

        ContentValues values = mPagerAdapter.mCurrentImageHolder.getContentValues();
        String local = Uri.parse(values.getAsString(MediaStore.Images.Media.DATA)).getQueryParameter("local");

        if (!TextUtils.isEmpty(local) && local.equals("0")) {
            mDialog.show();
        }

        final String mimeType = values.getAsString(MediaStore.Images.Media.MIME_TYPE);
        final int mediaType = values.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE);
        final File tmpFile = new File(GalleryUtils.getFolderForTemporarySharing(this),
                "temp." + GalleryUtils.getExtensionFromMime(mimeType, mediaType));

        // The file is made readable by all, so an app receiving its file URI in a share, edit or
        // wallpaper intent can open it.
        if (!tmpFile.exists()) {
            try {
                tmpFile.createNewFile();
                tmpFile.setReadable(true, false);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.downloading_image_failed,
                        Toast.LENGTH_SHORT).show();
                tmpFile.delete();
                return;
            }
        }

        Ion
                .getInstance(this, "fullimage_cache")
                .build(this, values.getAsString(MediaStore.Images.Media.DATA))
                        .progressDialog(mDialog)
                .write(tmpFile)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        mDialog.cancel();
                        if (e == null && result != null) {
                            successCallback.onCompleted(e, result);
                        } else {
                            Toast.makeText(FullscreenViewer.this, R.string.downloading_image_failed,
                                    Toast.LENGTH_SHORT).show();
                            tmpFile.delete();
                            return;
                        }
                    }
                });
    }

    /**
     * Builds a remote playback control request carrying the current session and item ids; both may
     * still be null before the first result arrives.
     */
    Intent createRemotePlaybackIntent(String action) {
        return new Intent(action)
        .addCategory("android.media.intent.category.REMOTE_PLAYBACK")
        .putExtra("android.media.intent.extra.SESSION_ID", sessionId)
        .putExtra("android.media.intent.extra.ITEM_ID", itemId);
    }

    /**
     * Casts the file of the current page's full image, which is downloaded first (the cast follows
     * once it is there). It returns quietly for a video or an item without a mime type, or when the
     * file is the same one cast last. Routes from other packages get the file served through a
     * fresh LocalMediaServer. A session is started first when none exists, and every result stores
     * the session and item ids.
     */
    void castCurrent() {
        if (routeInfo != null) {
            Cursor c = mPhotoItem.getWrappedCursor();
            // mItemIndexes maps a pager page to its cursor row, since deleting pages shifts page
            // numbers but not cursor rows.
            c.moveToPosition(mPagerAdapter.mItemIndexes.get(mPager.getCurrentItem()));
            String localUri = GalleryUtils.stripUri(mPhotoItem.getData());
            String fullImageUrl = GalleryUtils.getItemUri(localUri, false,
                    mPhotoItem.isVideo(), Integer.MAX_VALUE, Integer.MAX_VALUE);

            // Ion 1.2.4 has no asCachedBitmap(): the full image is downloaded to a file named after
            // the item and its mime type, and cast once it is there. Videos have no full image.
            final String mimeType = mPhotoItem.getMimeType();
            if (mPhotoItem.isVideo() || mimeType == null)
                return;
            final File currentFile = new File(getCacheDir(), "cast-" + mPhotoItem.getStringId() + "."
                    + GalleryUtils.getExtensionFromMime(mimeType, mPhotoItem.getMediaType()));
            // Example: a second selection while "cast-42.jpg" is still the last handled file
            // returns here, so the same file is not downloaded or sent twice.
            if (currentFile.equals(this.currentFile))
                return;

            this.currentFile = currentFile;
            if (!currentFile.exists()) {
                // The download goes to a ".part" file and is renamed only on success, so an
                // existing cast file is always complete. currentFile is cleared first so the
                // recursive castCurrent passes the equality check. After a successful rename the
                // delete finds nothing; after an error it removes the partial file.
                final File part = new File(currentFile.getPath() + ".part");
                mPagerAdapter.mIon.build(this, fullImageUrl).write(part).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if (currentFile.equals(FullscreenViewer.this.currentFile))
                            FullscreenViewer.this.currentFile = null;
                        if (e == null && part.renameTo(currentFile))
                            castCurrent();
                        part.delete();
                    }
                });
                return;
            }

            Intent intent = createRemotePlaybackIntent("android.media.intent.action.PLAY");
            // The title metadata is the file's name, taken from the last segment of its file URI.
            Uri uri = Uri.parse(currentFile.toURI().toString());
            Bundle metadata = new Bundle();
            metadata.putString("android.media.metadata.TITLE", uri.getLastPathSegment());
            // Routes of other apps get the file served through a local media server
            if (!TextUtils.equals(routeInfo.getProvider().getPackageName(), getPackageName())) {
                cleanupLocalMediaServer();
                localMediaServer = new LocalMediaServer(this);
                String url = localMediaServer.map(currentFile, mimeType);
                uri = Uri.parse(url);
            }

            // The content type comes from the served path's extension, not from mimeType.
            intent.setDataAndType(uri, LocalMediaServer.getFileTypeFromExtension(uri.getPath()).contentType);
            intent.putExtra("android.media.intent.extra.ITEM_METADATA", metadata);

            // The start-session request is sent and the play request follows right after, without
            // waiting for the session result; whichever result arrives sets sessionId and itemId.
            if (sessionId == null) {
                Intent startSessionIntent = new Intent("android.media.intent.action.START_SESSION")
                .addCategory("android.media.intent.category.REMOTE_PLAYBACK")
                .putExtra("com.google.android.gms.cast.EXTRA_CAST_STOP_APPLICATION_WHEN_SESSION_ENDS", true);
                routeInfo.sendControlRequest(startSessionIntent, new MediaRouter.ControlRequestCallback() {
                    @Override
                    public void onError(String error, Bundle data) {
                        super.onError(error, data);
                    }
                    @Override
                    public void onResult(Bundle data) {
                        super.onResult(data);
                        sessionId = data.getString("android.media.intent.extra.SESSION_ID");
                        itemId = data.getString("android.media.intent.extra.ITEM_ID");
                    }
                });
            }

            routeInfo.sendControlRequest(intent, new MediaRouter.ControlRequestCallback() {
                @Override
                public void onError(String error, Bundle data) {
                    super.onError(error, data);
                }
                @Override
                public void onResult(Bundle data) {
                    super.onResult(data);
                    sessionId = data.getString("android.media.intent.extra.SESSION_ID");
                    itemId = data.getString("android.media.intent.extra.ITEM_ID");
                }
            });
        }
    }

    void cleanupLocalMediaServer() {
        if (localMediaServer != null) {
            localMediaServer.destroy();
            localMediaServer = null;
        }
    }

    /**
     * Scans for remote-playback or gallery routes. The actively scanning callback is removed after
     * 30 s, on a handler of its own that taps, menus and pauses don't clear. A selection after
     * destroy is ignored.
     */
    void showCastMenu() {
        // The chooser dialog below shows routes matching the selector; picking one fires
        // onRouteSelected on this callback, which stores the route and casts the current page.
        mRouter = MediaRouter.getInstance(this);

        MediaRouteSelector selector = new MediaRouteSelector.Builder()
        .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
        .addControlCategory(LocalMediaServer.GALLERY_ROUTE)
        .build();

        mCallback = new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
                super.onRouteSelected(router, info);
                if (FullscreenViewer.this.isDestroyed())
                    return;

                routeInfo = info;
                castCurrent();
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
                super.onRouteUnselected(router, info);
            }
        };
        mRouter.addCallback(selector, mCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mRouter.removeCallback(mCallback);
            }
        }, 30000);
        MediaRouteChooserDialog dlg = new MediaRouteChooserDialog(this);
        dlg.setRouteSelector(selector);
        dlg.show();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Nothing is consumed until the adapter has a current page; this includes the home button.
        boolean consumed = false;

        if (mPagerAdapter == null ||
                mPagerAdapter.mCurrentImageHolder == null) {
            return consumed;
        }

        final ContentValues values = mPagerAdapter.mCurrentImageHolder.getContentValues();

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                consumed = true;
                break;
            case R.id.menu_item_share:
            case R.id.menu_item_edit: {
                // One callback serves both share and edit, told apart by the item id. Edit starts
                // with REQUEST_EDIT, so onActivityResult can send the next load to page 0; share
                // uses request code 0.
                FutureCallback<File> successCallback = new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        int code = 0;
                        Intent intent;
                        if (item.getItemId() == R.id.menu_item_edit) {
                            intent = new Intent(Intent.ACTION_EDIT);
                            code = REQUEST_EDIT;
                        } else {
                            intent = new Intent(Intent.ACTION_SEND);
                        }

                        if (mSingleUri == null) {
                            if (item.getItemId() == R.id.menu_item_share) {
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(result));
                                // The MIME type comes from the temporary file's name, whose
                                // extension was chosen from the item's MIME and media type.
                                intent.setType(MediaFile.getMimeTypeForFile(result.toString()));
                            } else {
                                intent.setDataAndType(Uri.fromFile(result), "image/*");
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }
                        else {
                            if (item.getItemId() == R.id.menu_item_share) {
                                intent.putExtra(Intent.EXTRA_STREAM, mSingleUri);
                                intent.setType(MediaFile.getMimeTypeForFile(mSingleUri.toString()));
                            } else {
                                intent.setDataAndType(mSingleUri, "image/*");
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }
                        FullscreenViewer.this.startActivityForResult(intent, code);
                    }
                };

                if (mSingleUri == null) {
                    downloadCurrentImage(successCallback);
                }
                else {
                    // In single-URI mode nothing is downloaded, and the callback receives a null
                    // file and uses mSingleUri instead.
                    successCallback.onCompleted(null, null);
                }

                consumed = true;
            }
            break;

            // The delete helper runs the Runnable below, which slides the current page up off the
            // pager over 500 ms, then shows the undo bar with a token holding the page's cursor
            // row and DATA value, and removes the page. curpos is taken before the animation, so a
            // page change during it does not change which page is removed.
            case R.id.action_delete: {
                final String file = values.getAsString(MediaStore.Images.Media.DATA);

                GalleryUtils.deleteMediaItem(
                        FULLSCREEN_PROVIDER_NOTIFICATION_URI,
                        false,
                        this,
                        new Runnable() {
                            @Override
                            public void run() {

                                final int curpos = mPager.getCurrentItem();
                                mPager.findViewWithTag(mPagerAdapter.mCurrentImageHolder).animate().translationY(mPager.getHeight() * -1).setDuration(500).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        Bundle b = new Bundle();
                                        b.putInt("pos", mPagerAdapter.mItemIndexes.get(curpos));
                                        b.putString("uri", values.getAsString(MediaStore.Images.Media.DATA));
                                        mUndoBarController.showUndoBar(
                                                true,
                                                getString(R.string.undo),
                                                b);

                                        mPagerAdapter.removePage(curpos);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }
                                });
                            }
                        },
                        null,
                        file);
                consumed = true;
            }
            break;
            // Offers apps that accept ATTACH_DATA for the downloaded file, or the single URI,
            // through GalleryUtils.createFilteredChooser, which also receives a package name
            // string.
            case R.id.action_wallpaper: {
                FutureCallback<File> successCallback = new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

                        if (mSingleUri == null) {
                            intent.setDataAndType(Uri.fromFile(result),
                                    MediaFile.getMimeTypeForFile(result.toString()));
                        }
                        else {
                            intent.setDataAndType(mSingleUri,
                                    MediaFile.getMimeTypeForFile(mSingleUri.toString()));
                        }

                        intent = intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        Intent chooserIntent = GalleryUtils.createFilteredChooser(
                                getBaseContext(),
                                getString(R.string.set_wallpaper_string),
                                intent,
                                "com.google.android.apps.plus"
                                );
                        FullscreenViewer.this.startActivity(chooserIntent);
                    }
                };

                if (mSingleUri == null) {
                    downloadCurrentImage(successCallback);
                }
                else {
                    successCallback.onCompleted(null, null);
                }

                consumed = true;
                break;
            }

            // Latitude and longitude come from ContentValues and may be null; they are passed to
            // showOnMap as they are.
            case R.id.action_map:
                Double latitude = values.getAsDouble(MediaStore.Images.ImageColumns.LATITUDE);
                Double longitude = values.getAsDouble(MediaStore.Images.ImageColumns.LONGITUDE);
                GalleryUtils.showOnMap(this, latitude, longitude);
                consumed = true;
                break;

            case R.id.cast:
                showCastMenu();
                consumed = true;
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    /**
     * Only a successful edit sets the flag; the edited item is then expected to appear at page 0
     * on the next load.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK &&
                requestCode == REQUEST_EDIT) {
            mGoToFirstAfterLoad = true;
        }
    }

    /**
     * Does nothing before the menu exists or for an id the menu does not contain.
     */
    public void toggleMenuItem(int itemId, boolean condition) {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(itemId);
            if (item != null) {
                item.setVisible(condition);
            }
        }
    }

    public FullPhotoItem getPhotoItem() {
        return mPhotoItem;
    }

    /**
     * The token is the Bundle built in the delete handler, holding "pos" (the page's cursor row)
     * and "uri". The page slides left, then the pending delete is reverted and the page is
     * reinserted at its old place. With no visible view, the restore happens at once.
     */
    @Override
    public void onUndo(final Parcelable token) {
        View view = mPager.findViewWithTag(mPagerAdapter.mCurrentImageHolder);
        if (view != null) {
            view.animate()
            .translationX(mPager.getWidth() * -1)
            .setDuration(500)
            .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    int pos = ((Bundle) token).getInt("pos");
                    GalleryUtils.undoPendingDelete(FULLSCREEN_PROVIDER_NOTIFICATION_URI, 
                            getBaseContext(), ((Bundle) token).getString("uri"));
                    mPagerAdapter.addPage(pos);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
        else {
            int pos = ((Bundle) token).getInt("pos");
            GalleryUtils.undoPendingDelete(FULLSCREEN_PROVIDER_NOTIFICATION_URI, 
                    getBaseContext(), ((Bundle) token).getString("uri"));
            mPagerAdapter.addPage(pos);
        }
    }

    /**
     * The undo window has passed, so the pending deletes are committed; the viewer closes if no
     * page remains.
     */
    @Override
    public void onUndoBarTimedOut() {
        GalleryUtils.startDeleteService(getBaseContext());
        if (mPagerAdapter.getCount() == 0) {
            finish();
        }
    }

    /**
     * Starts a new ImageDetailsTask on each call, filling the details view for the given URI.
     */
    public void updateDetails(String uri) {
        new ImageDetailsTask(mDetailsView).execute(uri);

    }

    /**
     * Any slide cancels every pending runnable, a slideshow step included; only an offset of
     * exactly 1 schedules the auto-hide again.
     */
    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        mHandler.removeCallbacksAndMessages(null);
        if (slideOffset == 1) {
            mHandler.postDelayed(mEnableFullScreen, GO_FULL_SCREEN_DELAY);
        }
    }

    @Override
    public void onPanelCollapsed(View panel) {
    }

    @Override
    public void onPanelExpanded(View panel) {
    }

    @Override
    public void onPanelAnchored(View panel) {
    }

    /**
     * Slideshow transformer: both pages stay pinned in place while the leaving page grows and
     * fades and the arriving one fades in. Example: at position -0.75 the scale is 1 + (0.75 /
     * 1.5)² = 1.25 and the alpha is 1 - (1 - 0.5)² = 0.75. An arriving page at 0.3 has alpha 1 -
     * (1 - (1 - 0.6)²) = 0.16, and it is invisible beyond 0.3.
     */
    private static class ZoomOutFadePageTransformer implements ViewPager.PageTransformer {
        private AccelerateInterpolator mAccelerateInterpolator = new AccelerateInterpolator();
        private DecelerateInterpolator mDecelerateInterpolator = new DecelerateInterpolator();

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setScaleX(1);
                view.setScaleY(1);
                view.setAlpha(0);
            } else if (position <= 0) { // [-1,0]
                float absPos = Math.abs(position);
                view.setTranslationX(pageWidth * absPos);
                view.setScaleX(1 + mAccelerateInterpolator.getInterpolation(absPos / 1.5f));
                view.setScaleY(view.getScaleX());
                if (absPos > 0.5) {
                    view.setAlpha(mDecelerateInterpolator.getInterpolation((1 - absPos) * 2));
                }
            } else if (position <= 1) { // (0,1]
                if (position <= .3) {
                    view.setAlpha(1 - mDecelerateInterpolator.getInterpolation(position * 2));
                } else {
                    view.setAlpha(0);
                }

                view.setTranslationX(pageWidth * -position);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
    /**
     * Default pager transformer: the left page slides normally, while the right page stays pinned,
     * fades and shrinks toward MIN_SCALE. Example: at position 0.5 the alpha is 0.5 and the scale
     * is 0.75 + 0.25 × 0.5 = 0.875.
     */
    private class DepthPageTransformer implements ViewPager.PageTransformer {
        private float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
