/*
 * Builds one ViewPager page per photo: each page shows a thumbnail PhotoView loaded through Ion,
 * then loads the full image with deep zoom into a second PhotoView and fades the thumbnail out
 * once that load succeeds. The adapter runs in one of two modes. In cursor mode, page positions
 * map through the sorted cursor positions in mItemIndexes. In single-Uri mode there is exactly one
 * page. setPrimaryItem reads back the ViewHolder stored as each page's tag to drive the activity's
 * menu items and details. addPage and removePage rebuild every page, because getItemPosition
 * always answers POSITION_NONE.
 */
package com.ralreria.gallerynext.app.fullscreenviewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.adapters.PhotoGridAdapter;
import com.ralreria.gallerynext.common.ViewHolder;
import com.ralreria.gallerynext.data.FullPhotoItem;
import com.ralreria.gallerynext.util.GalleryUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.senab.photoview.PhotoView;

/**
 *
 * FullscreenAdapter
 *
 * Shows the user a placeholder and loads a full res image in the background.
 * If the user waits for the full res image to load, and it loads, then show that.
 * If not, then show the placeholder.
 *
 */
class FullscreenAdapter extends PagerAdapter {

    FullscreenViewer mActivity;
    /**
     * URI the viewer opened on; only the page whose uri equals it ends the activity's zoom-in
     * transition when its thumbnail completes.
     */
    private final String mFirstImageUri;
    /**
     * Non-null selects single-Uri mode: getCount returns 1 and instantiateItem never touches the
     * cursor.
     */
    private final Uri mSingleUri;
    private final int mThumbnailWidth;
    private final int mThumbnailHeight;
    final Ion mIon;
    /**
     * Positions whose full-image load finished, recorded whether the load succeeded or failed.
     */
    private Set<Integer> loadedPageIds = new HashSet<>();
    // Keeps the indexes sorted on add
    List<Integer> mItemIndexes = new ArrayList<Integer>() {
        @Override
        public boolean add(Integer object) {
            // binarySearch returns the match index or -(insertion point)-1; for [1,3,5] adding 4
            // gives -3, turned into 2, so the list becomes [1,3,4,5]. A duplicate is inserted
            // beside its match and kept.
            int index = Collections.binarySearch(this, object);
            if (index < 0) {
                index = -index - 1;
            }
            super.add(index, object);
            return true;
        }
    };

    /**
     * Requires intent extras; the ".uri" value is stripped, and the thumbnail size defaults to
     * 256x256 when absent.
     */
    public FullscreenAdapter(FullscreenViewer activity) {
        mActivity = activity;
        Bundle extras = mActivity.getIntent().getExtras();
        mFirstImageUri = GalleryUtils.stripUri(extras.getString(".uri"));
        mSingleUri = null;
        mThumbnailWidth = extras.getInt(".imageWidth", 256);
        mThumbnailHeight = extras.getInt(".imageHeight", 256);
        // Full images go through this named Ion instance, while thumbnails use the default
        // instance via Ion.with.
        mIon = Ion.getInstance(mActivity.getApplicationContext(), "fullimage_cache");

        for (int i=0; i<activity.getPhotoItem().getCount(); i++) {
            // The two-argument add is not overridden, so this appends directly; the loop already
            // yields ascending order 0..count-1.
            mItemIndexes.add(mItemIndexes.size(), i);
        }
    }

    /**
     * Single-Uri mode leaves mItemIndexes empty and fixes the thumbnail size at 256.
     */
    public FullscreenAdapter(FullscreenViewer activity, Uri imageUri) {
        mActivity = activity;
        mFirstImageUri = imageUri.toString();
        mSingleUri = imageUri;
        mThumbnailWidth = 256;
        mThumbnailHeight = 256;
        mIon = Ion.getInstance(mActivity.getApplicationContext(), "fullimage_cache");
    }

    /**
     * Callers get a copy, so changing it never alters the adapter's own set.
     */
    public Set<Integer> getLoadedPageIds() {
        //return a shallow copy of the set
        Set<Integer> rc = new HashSet<>();
        rc.addAll(loadedPageIds);
        return rc;
    }

    /**
     * Holder of the current primary page; null when ViewPager passes no object.
     */
    ViewHolder mCurrentImageHolder;
    // Callback indicating what view to be set as primary
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {

        if (object == null) {
            mCurrentImageHolder = null;
            return;
        }

        ViewGroup vg = (ViewGroup)object;

        mCurrentImageHolder = (ViewHolder) vg.getTag();
        // A page with no holder tag falls back to empty values, so both coordinates read null and
        // the map item is disabled.
        ContentValues data = mCurrentImageHolder == null ? new ContentValues() : mCurrentImageHolder.getContentValues();
        Double lat = data.getAsDouble("latitude");
        Double longi = data.getAsDouble("longitude");
        mActivity.toggleMenuItem(R.id.action_map, lat != null && longi != null);

        // Single mode always reports the fixed Uri; otherwise the row's "_data" path is used.
        Uri imageUri = mSingleUri == null ? Uri.parse(data.getAsString("_data")) : mSingleUri;
        boolean isImage = false;

        // Editing is offered only when media_type is present and is an image.
        if (data.containsKey("media_type") &&
                data.getAsInteger("media_type") == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            isImage = true;
        }

        mActivity.toggleMenuItem(R.id.menu_item_edit, isImage);

        // Show menu bar for PagerAdapter
        mActivity.getActionBar().show();

        mActivity.updateDetails(imageUri.toString());
    }

    //The instantiateItem() method creates the view for the given position,
    //adds it to the container and returns it as the page object.
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ViewHolder viewHolder = new ViewHolder();

        final String uri;

        String thumbnailUri;
        final String fullImageUri;
        boolean isVideo = false;
        if (mSingleUri != null) {
            thumbnailUri = mSingleUri.toString();
            uri = mSingleUri.toString();
            fullImageUri = mSingleUri.toString();
        }
        else {
            // Translates the pager position to a cursor position; with mItemIndexes [0,2,5], page
            // 1 maps to row 2.
            position = mItemIndexes.get(position);
            //Adjust cursor to correct item id
            FullPhotoItem cursor = mActivity.getPhotoItem();
            // The activity's cursor is shared, so it must be moved first for
            // populateItemsFromCursor, getData and both item-uri helpers to read this row.
            mActivity.getPhotoItem().moveToPosition(position);
            viewHolder.populateItemsFromCursor(cursor);
            String data = cursor.getData();
            uri = GalleryUtils.stripUri(data);
            thumbnailUri = PhotoGridAdapter.getItemUri(
                    mActivity.getPhotoItem(), true, mThumbnailWidth, mThumbnailHeight);
            isVideo = mActivity.getPhotoItem().isVideo();
            // Thumbnail flag false and unbounded width and height request the full-size item.
            fullImageUri = GalleryUtils.getItemUri(uri, false, isVideo, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        View rc = LayoutInflater.from(mActivity).inflate(R.layout.placeholder_loading, null, false);
        // setPrimaryItem reads this tag back to find the page's data.
        rc.setTag(viewHolder);

        // for animation from thumb view to full res view

        final PhotoView thumbnailImage = (PhotoView) rc.findViewById(R.id.thumbnail);
        thumbnailImage.setMaximumScale(16);
        thumbnailImage.setOnViewTapListener(mActivity.mFullImageListener);

        final Builders.ImageView.F<?> request =
                Ion.with(thumbnailImage).animateGif(false);
        // The thumbnail uri's "local" query value chooses how it is loaded.
        String custom = Uri.parse(thumbnailUri).getQueryParameter("local");

        // For "1", Ion resizes and center-crops the image itself; any other value has the
        // activity's getCachedUri substitute the uri instead.
        if (!TextUtils.isEmpty(custom) && custom.equals("1")) {
            request.resize(mThumbnailWidth, mThumbnailHeight).centerCrop();
        } else {
            thumbnailUri = mActivity.getCachedUri(thumbnailUri);
        }

        final String placeholderUri = thumbnailUri;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                request
                        .placeholder(R.drawable.gallery_placeholder)
                        .error(R.drawable.gallery_placeholder)
                        .load(placeholderUri)
                        .setCallback(new FutureCallback<ImageView>() {
                            @Override
                            public void onCompleted(Exception e, ImageView result) {
                                // Only the first image's thumbnail ends the zoom-in transition.
                                if (!mFirstImageUri.equals(uri)) return;
                                // With a transition running, cleanup waits for its end; otherwise
                                // it happens at once.
                                if (mActivity.mZoomInTransition != null) {
                                    mActivity.mZoomInTransition.setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            mActivity.cleanupThumbAnimation();
                                        }
                                    });
                                } else {
                                    mActivity.cleanupThumbAnimation();
                                }
                            }
                        });
            }
        });

        View videoOverlay = null;

        if (isVideo) {
            videoOverlay = rc.findViewById(R.id.fullscreen_video_overlay);
            videoOverlay.setVisibility(View.VISIBLE);
        }

        final PhotoView fullImage = (PhotoView) rc.findViewById(R.id.full_image);
        fullImage.setMaximumScale(16);
        fullImage.setOnViewTapListener(mActivity.mFullImageListener);

        // Captures the translated cursor position, not the pager position, for the completion
        // callback.
        final int photoId = position;
        mIon.build(mActivity, fullImageUri)
                .withBitmap()
                .deepZoom()
                .intoImageView(fullImage)
                .setCallback(new FutureCallback<ImageView>() {
                    @Override
                    public void onCompleted(Exception e, ImageView result) {
                        // Only a load with no exception and a drawable copies the thumbnail's zoom
                        // and starts the cross-fade; otherwise the thumbnail stays.
                        if (e == null && result.getDrawable() != null) {
                            //Maintain the size of the placeholder view while setting the scroll
                            fullImage.setScale(thumbnailImage.getScale());
                            startAnimation(thumbnailImage, fullImage);
                        }
                        // Recorded even on failure, and castCurrent runs after every completion.
                        loadedPageIds.add(photoId);
                        mActivity.castCurrent();
                    }
                });

        // Add to the container.
        container.addView(rc);
        // The root view itself is the page object, which is what lets isViewFromObject compare by
        // identity.
        return rc;
    }

    /**
     * Animate transition from the thumbnail to the full image by revealing the full image as the
     * thumbnail fades out.
     */
    private void startAnimation(final ImageView thumbnail, View fullImage) {

        // Fades the thumbnail to alpha 0 over 500 ms; only the end callback does work.
        thumbnail.animate()
                .alpha(0)
                .setDuration(500)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // GONE after the fade so the invisible thumbnail no longer takes part in
                        // layout.
                        thumbnail.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
        // Made visible immediately rather than at animation end, so both views show during the
        // fade.
        fullImage.setVisibility(View.VISIBLE);
    }

    /**
     * When notifyDataSetChanged() is called, this method is called on every view so that
     * it can be removed or updated as needed.
     *
     * Everything is reloaded on a data change, so simply return POSITION_NONE.
     */
    @Override
    public int getItemPosition(Object object) {
        // addPage and removePage therefore rebuild all existing pages.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // Single mode always has exactly one page.
        return mSingleUri != null ? 1 : mItemIndexes.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container,
                            int position, Object image) {
        container.removeView((View)image);
    }

    public void addPage(int photoId) {
        // The overridden add keeps positions sorted, so the new page lands in cursor order.
        mItemIndexes.add(photoId);
        notifyDataSetChanged();
    }

    public void removePage(int photoId) {
        mItemIndexes.remove(photoId);
        notifyDataSetChanged();
    }

}
