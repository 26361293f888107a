/*
 * A LinearLayout that shows a titled group of up to three photo thumbnails. The constructor
 * inflates a layout into itself, maps each slot id to its thumbnail and video overlay, checks that
 * the header, title and summary exist, and precomputes slot sizes for each photo count from the
 * screen width. bindView resets the slots, shows and sizes the slots for the count, sets the text,
 * and starts Ion loads for the first photos. Touches are intercepted, so a tap on any part reports
 * the group's name, description and bucket to the registered GroupPhotoClickListener.
 */
package com.ralreria.gallerynext.views;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.common.ViewHolder;
import com.ralreria.gallerynext.util.GalleryUtils;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupedPhotoView extends LinearLayout {
    private static final String TAG = GroupedPhotoView.class.getSimpleName();

    /**
     * Matches the three ids in mImageViewIds and the thumbnail-size keys 1 to 3.
     */
    public static final int MAX_PHOTOS_SHOWN = 3;

    /**
     * Pixel width and height for one thumbnail slot.
     */
    protected static class ThumbnailSize {
        protected int width = 0;
        protected int height = 0;

        protected ThumbnailSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private ViewGroup mGridParent;

    /**
     * Display order of the slots: photo i of a list goes to the slot with mImageViewIds[i].
     */
    private final int[] mImageViewIds = new int[] { R.id.one, R.id.two, R.id.three };

    /**
     * Image and overlay maps are keyed by slot id. mThumbSizes is keyed by photo count, and each
     * array holds that many entries.
     */
    private final HashMap<Integer, ImageView> mImageViews = new HashMap<Integer, ImageView>();
    private final HashMap<Integer, View> mOverlays = new HashMap<Integer, View>();
    private final HashMap<Integer, ThumbnailSize[]> mThumbSizes = new HashMap<Integer, ThumbnailSize[]>();
    /**
     * Colour resource ids, picked by slot index in resetViews as placeholders behind empty
     * thumbnails.
     */
    private final ArrayList<Integer> mBackgroundColors;

    private View mContainerOne;
    /**
     * Holds level_two_container rather than the slot-two view, so configureViewForCount toggles
     * that container.
     */
    private View mContainerTwo;
    private View mContainerThree;

    private View mHeaderView;
    private TextView mTitle;
    private TextView mSummary;

    private String mName;
    private String mDescription;
    private String mBucket;
    /**
     * Screen width in pixels from the display metrics, not this view's measured width.
     */
    private int mViewWidth;

    private GroupPhotoClickListener mGroupPhotoClickListener;

    public GroupedPhotoView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);

        // The layout comes from an optional attribute and defaults to R.layout.photo_group; the
        // array is recycled even if the read throws.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.GroupedPhotoView, 0, 0);

        int layoutResId;
        try {
            layoutResId = a.getResourceId(R.styleable.GroupedPhotoView_layout, R.layout.photo_group);
        } finally {
            a.recycle();
        }

        // Inflating also fills the image and overlay maps that bindView and resetViews rely on.
        mGridParent = inflateView(layoutResId);
        if (mGridParent == null) {
            throw new RuntimeException("Your view must have a LinearLayout whose id attribute is" +
                    " 'R.id.photoGrid'");
        }

        // Together with onInterceptTouchEvent returning true, this makes taps anywhere in the
        // group land here rather than on child views.
        setOnClickListener(mClickListener);

        mBackgroundColors = new ArrayList<Integer>();
        mBackgroundColors.add(R.color.poolside_light);
        mBackgroundColors.add(R.color.coral_light);
        mBackgroundColors.add(R.color.plum_light);
        mBackgroundColors.add(R.color.emerald_light);
        mBackgroundColors.add(R.color.warm_gray);

        mHeaderView = findViewById(R.id.header);

        if (mHeaderView == null) {
            throw new RuntimeException("Your view must have a View whose id attribute is" +
                    " 'R.id.header'");
        }

        mTitle = (TextView) findViewById(android.R.id.title);
        if (mTitle == null) {
            throw new RuntimeException("Your view must have a TextView whose id attribute is" +
                    " 'android.R.id.title'");
        }

        mSummary = (TextView) findViewById(android.R.id.summary);
        if (mSummary == null) {
            throw new RuntimeException("Your view must have a TextView whose id attribute is" +
                    " 'android.R.id.summary'");
        }

        // Read once here and refreshed on configuration changes.
        mViewWidth = getResources().getDisplayMetrics().widthPixels;

        mThumbSizes.clear();
        this.generateThumbSizeMap();
    }

    public GroupedPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void dispatchConfigurationChanged(Configuration newConfig) {
        super.dispatchConfigurationChanged(newConfig);
        mViewWidth = getResources().getDisplayMetrics().widthPixels;
        mThumbSizes.clear();
        this.generateThumbSizeMap();
    }

    /**
     * Returning true for every event sends it to this view's own touch handling, which drives the
     * click listener.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Do not let children handle touch events
        return true;
    }

    /**
     * Portrait uses the full screen width and other orientations half of it. A 1920 px landscape
     * screen gives 960.
     */
    protected int getViewWidth() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
            mViewWidth : (mViewWidth / 2);
    }

    /**
     * Height is two thirds of the width by integer arithmetic, and slot widths are 0.7 and 0.3 of
     * it. For width 600: one photo gets 600x400, two get 420x400 and 180x400, three get 420x400,
     * then 180x247 and 180x152 from 400/1.618 and its remainder.
     */
    protected void generateThumbSizeMap() {
        int width = getViewWidth();
        int height = width - width / 3;

        final double oneThirdRatio = 0.3;
        final double twoThirdRatio = 1 - oneThirdRatio;

        ThumbnailSize[] thumbSize;
        for (int i = 1; i <= MAX_PHOTOS_SHOWN; i++) {
            thumbSize = new ThumbnailSize[i];
            switch (i) {
                case 1:
                    thumbSize[0] = new ThumbnailSize(width, height);
                    this.addToThumbMap(i, thumbSize);
                    break;
                case 2:
                    thumbSize[0] = new ThumbnailSize((int) Math.floor(width * twoThirdRatio), height);
                    thumbSize[1] = new ThumbnailSize((int) Math.floor(width * oneThirdRatio), height);
                    this.addToThumbMap(i, thumbSize);
                    break;
                case 3:
                    thumbSize[0] = new ThumbnailSize((int) Math.floor(width * twoThirdRatio), height);
                    thumbSize[1] = new ThumbnailSize((int) Math.floor(width * oneThirdRatio), (int) (height/1.61803398875));
                    thumbSize[2] = new ThumbnailSize((int) Math.floor(width * oneThirdRatio), (int) (height - height/1.61803398875));
                    this.addToThumbMap(i, thumbSize);
                    break;
            }
        }
    }

    /**
     * Each of the slots one, two and three must contain thumbnail_image and video_overlay
     * children. The cast assumes photoGrid is a ViewGroup.
     */
    protected ViewGroup inflateView(int resId) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(resId, this, true);
        ViewGroup parent = (ViewGroup) findViewById(R.id.photoGrid);

        mContainerOne = parent.findViewById(R.id.one);
        mContainerTwo = parent.findViewById(R.id.level_two_container);
        mContainerThree = parent.findViewById(R.id.three);

        View item = parent.findViewById(R.id.one);
        this.addToImageViewMap(R.id.one, (ImageView) item.findViewById(R.id.thumbnail_image));
        this.addToOverlayMap(R.id.one, item.findViewById(R.id.video_overlay));

        item = parent.findViewById(R.id.two);
        this.addToImageViewMap(R.id.two, (ImageView) item.findViewById(R.id.thumbnail_image));
        this.addToOverlayMap(R.id.two, item.findViewById(R.id.video_overlay));

        item = parent.findViewById(R.id.three);
        this.addToImageViewMap(R.id.three, (ImageView) item.findViewById(R.id.thumbnail_image));
        this.addToOverlayMap(R.id.three, item.findViewById(R.id.video_overlay));

        return parent;
    }

    /**
     * Count 1 hides containers two and three, 2 hides only three, and 3 shows both. In those cases
     * container one keeps its current visibility. Any other count, such as 0 or 5, makes all three
     * visible.
     */
    protected void configureViewForCount(int count) {
        switch (count) {
            case 1:
                mContainerTwo.setVisibility(GONE);
                mContainerThree.setVisibility(GONE);
                break;
            case 2:
                mContainerTwo.setVisibility(VISIBLE);
                mContainerThree.setVisibility(GONE);
                break;
            case 3:
                mContainerTwo.setVisibility(VISIBLE);
                mContainerThree.setVisibility(VISIBLE);
                break;
            default:
                mContainerOne.setVisibility(VISIBLE);
                mContainerTwo.setVisibility(VISIBLE);
                mContainerThree.setVisibility(VISIBLE);
                break;
        }
    }

    protected void addToImageViewMap(final int id, ImageView view) {
        mImageViews.put(id, view);
    }

    protected void addToOverlayMap(final int id, View overlay) {
        mOverlays.put(id, overlay);
    }

    protected void addToThumbMap(int id, ThumbnailSize[] thumbSizes) {
        mThumbSizes.put(id, thumbSizes);
    }

    /**
     * Reset runs first so earlier images, pending loads and overlays are cleared before the new
     * layout and loads. count drives visibility and minimum sizes, while the photos list size
     * decides how many images load.
     */
    public void bindView(int count, String bucket, String name, String description,
                         ArrayList<PhotoInfo> photos) {
        resetViews();
        configureViewForCount(count);
        adjustViewSizesForCount(count);

        mName = name;
        mDescription = description;
        mBucket = bucket;

        mTitle.setText(name);
        mSummary.setText(mDescription);

        // The title is always set, while the summary is hidden when the description is null or
        // empty.
        if (mDescription != null && mDescription.length() > 0) {
            mSummary.setVisibility(View.VISIBLE);
        } else {
            mSummary.setVisibility(View.GONE);
        }
        loadImagesForGroup(photos);
    }

    /**
     * Reports the values stored by the last bindView; v is this view, since the listener is set on
     * the whole group.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (mGroupPhotoClickListener != null) {
                mGroupPhotoClickListener.onClick(GroupedPhotoView.this, v, mName, mDescription, mBucket);
            }
        }
    };

    public void setGroupPhotoClickListener(GroupPhotoClickListener listener) {
        mGroupPhotoClickListener = listener;
    }

    public interface GroupPhotoClickListener {
        /**
         * key receives the bucket passed to bindView.
         */
        void onClick(final GroupedPhotoView group, final View photo, final String name, final String description, String key);
    }

    private void adjustViewSizesForCount(int count) {
        // Counts above three use the three-slot sizes. For count 0 or below the loop does not run,
        // so the missing map entry is never read.
        int key = Math.min(count, MAX_PHOTOS_SHOWN);
        ThumbnailSize[] thumbSize = mThumbSizes.get(key);
        ImageView imageView;
        ThumbnailSize size;
        for (int i=0; i < key; i++) {
            imageView = mImageViews.get(mImageViewIds[i]);
            size = thumbSize[i];
            int width = size.width;
            int height = size.height;
            // Only minimum sizes are set. With width 600 and count 3, slot one asks for at least
            // 420x400.
            imageView.setMinimumHeight(height);
            imageView.setMinimumWidth(width);
        }
    }

    /**
     * A null list loads nothing. The size array is chosen by the list's own capped length, so two
     * photos use the two-slot sizes even if count was 3.
     */
    private void loadImagesForGroup(ArrayList<PhotoInfo> photos) {
        if (photos != null) {
            int photoCount = Math.min(photos.size(), MAX_PHOTOS_SHOWN);
            ThumbnailSize[] thumbSize = mThumbSizes.get(photoCount);
            ImageView imageView = null;
            View overlay = null;
            PhotoInfo photo = null;
            ThumbnailSize size = null;
            for (int i = 0; i < photoCount; i++) {
                imageView = mImageViews.get(mImageViewIds[i]);
                overlay = mOverlays.get(mImageViewIds[i]);
                photo = photos.get(i);
                // The overlay marks video items and is hidden for everything else.
                if (photo.isVideo()) {
                    overlay.setVisibility(View.VISIBLE);
                } else {
                    overlay.setVisibility(View.GONE);
                }

                size = thumbSize[i];
                int width = size.width;
                int height = size.height;

                ViewHolder imageHolder;
                // The view's ViewHolder tag is reused across binds and updated with the requested
                // width, height and photo.
                if (imageView.getTag() == null) {
                    imageHolder = new ViewHolder();
                } else {
                    imageHolder = (ViewHolder)imageView.getTag();
                }
                ContentValues contentValues = imageHolder.getContentValues();
                contentValues.put("width", width);
                contentValues.put("height", height);
                imageHolder.setPhotoInfo(photo);
                imageView.setTag(imageHolder);

                // GIF animation is off, the image is resized and center-cropped to the slot size,
                // and the placeholder shows on error. getItemUri also caches the URI on the
                // PhotoInfo.
                Ion.with(imageView).animateGif(false).resize(width, height).centerCrop()
                    .error(R.drawable.gallery_placeholder)
                    .load(photo.getItemUri(width, height));
            }
        }
    }

    private void resetViews() {
        ImageView imageView;
        View overlay;

        // The loop runs over every mapped slot, not just those used by the last bind.
        int count = mImageViews.size();
        for (int i = 0; i < count; i++) {
            imageView = mImageViews.get(mImageViewIds[i]);

            //Cancel the Ion load
            Ion.with(imageView).load(null);

            imageView.setImageBitmap(null);
            int key = i;
            // The modulo only matters with more slots than colours. With three slots, indices 0 to
            // 2 map straight to the first three colours.
            if (i >= mBackgroundColors.size()) {
                key = i % mBackgroundColors.size();
            }
            imageView.setBackgroundResource(mBackgroundColors.get(key));
            overlay = mOverlays.get(mImageViewIds[i]);
            overlay.setVisibility(View.GONE);
        }
    }

    /**
     * One media entry with its content URI, media type and date taken. Sorting orders entries by
     * date taken, oldest first.
     */
    public static class PhotoInfo implements Comparable<PhotoInfo> {
        private long dateTaken;
        private String contentUri;
        private String itemUri;
        private int mediaType;

        public PhotoInfo(final String contentUri, int mediaType, final long dateTaken) {
            this.contentUri = contentUri;
            this.mediaType = mediaType;
            this.dateTaken = dateTaken;
        }

        public String getItemUri(int width, int height) {
            // The built URI is remembered, so getUri and getLastItemUri return it once a thumbnail
            // has been requested.
            itemUri = GalleryUtils.getItemUri(contentUri, true, isVideo(), width, height);
            return itemUri;
        }

        public String getLastItemUri(boolean isVideo) {
            // Uses the caller's video flag rather than the stored media type. It falls back to the
            // content URI for videos or when no item URI has been built yet.
            if (itemUri != null && !isVideo) {
                return itemUri;
            }
            return contentUri;
        }

        public String getUri() {
            if (itemUri != null && !isVideo()) {
                return itemUri;
            }
            return contentUri;
        }

        public boolean isVideo() {
            // Compares against the MediaStore video media type; every other type counts as a still
            // image.
            return mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        public int getMediaType() {
            return mediaType;
        }

        public long getDateTaken() {
            return dateTaken;
        }

        @Override
        public int compareTo(PhotoInfo another) {
            // Reduces the difference to -1, 0 or 1. Dates 100 and 250 give -1, so the first sorts
            // earlier.
            return Long.signum(dateTaken - another.dateTaken);
        }
    }
}
