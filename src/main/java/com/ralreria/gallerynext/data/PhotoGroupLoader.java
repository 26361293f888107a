/*
 * Builds, on a background thread, the list of photo groups for one named grouping strategy. It
 * first reads the strategy's grouped cursor into sorted Group objects indexed by bucket. It then
 * walks the strategy's media cursor and gives each group up to three preview photos. The last
 * result is cached and redelivered when loading restarts. A content observer reloads on provider
 * or grouping changes, and a change that arrives before a result has been delivered is deferred
 * until the next delivery.
 */
package com.ralreria.gallerynext.data;

import android.app.Activity;
import android.content.AsyncTaskLoader;
import android.database.ContentObserver;
import android.os.Handler;

import com.ralreria.gallerynext.adapters.PhotoGroupAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PhotoGroupLoader extends AsyncTaskLoader<List<PhotoGroupAdapter.Group>> {

    /**
     * Last delivered list, redelivered by onStartLoading and cleared in onReset.
     */
    private List<PhotoGroupAdapter.Group> mGroups;

    /**
     * Set on each delivery while started, and cleared on start and stop. It decides whether a
     * change notification reloads now or is deferred.
     */
    private volatile boolean mFirstResultDelivered = false;
    /**
     * Records a deferred change; deliverResult consumes it by forcing a fresh load after handing
     * the current result out.
     */
    private volatile boolean mIsPendingLoad = false;

    /**
     * The Handler is bound to the looper of the thread that creates the loader, so onChange runs
     * on that thread.
     */
    private final ContentObserver mMediaContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (mFirstResultDelivered) {
                onContentChanged();
            } else {
                mIsPendingLoad = true;
            }
        }
    };
    private final String mStrategyName;

    public PhotoGroupLoader(Activity activity, String strategy) {
        super(activity);
        mStrategyName = strategy;
    }

    @Override
    public List<PhotoGroupAdapter.Group> loadInBackground() {
        // The list keeps every group in sort order, and the map finds a group by bucket for the
        // preview pass.
        List<PhotoGroupAdapter.Group> groups = new ArrayList<PhotoGroupAdapter.Group>();
        final HashMap<String, PhotoGroupAdapter.Group> groupHashMap = new HashMap<String, PhotoGroupAdapter.Group>();
        GroupingStrategy strategy = GroupManager.getInstance(getContext()).getGroupingStrategy(mStrategyName);
        GroupedItem groupedItems = null;
        try {
            groupedItems = strategy.getGroupedItemCursor(getContext());
            if (groupedItems != null) {
                while (groupedItems.moveToNext()) {
                    PhotoGroupAdapter.Group group = new PhotoGroupAdapter.Group(groupedItems);
                    groups.add(group);
                    // If two groups share a bucket, both stay in the list but only the later one
                    // is in the map and receives previews.
                    groupHashMap.put(group.getBucket(), group);
                }
                // Sorted by Group's natural ordering after all rows are read.
                Collections.sort(groups);
            }
        } finally {
            if (groupedItems != null) {
                groupedItems.close();
            }
        }
        MediaInfoItem fileInfoItem = null;
        try {
            fileInfoItem = strategy.getMediaInfoCursorForStrategy(getContext());
            if (fileInfoItem != null) {
                while (fileInfoItem.moveToNext()) {
                    // Rows whose bucket matches no group are skipped, and previews follow the
                    // media cursor's row order.
                    PhotoGroupAdapter.Group group = groupHashMap.get(fileInfoItem.getBucket());
                    // Keep at most three preview photos per group
                    if (group != null && group.getPhotos().size() < 3) {
                        group.addPhoto(fileInfoItem.getNormalizedId(),
                                fileInfoItem.getContentUrl(),
                                fileInfoItem.getMediaType(),
                                fileInfoItem.getDateTaken());
                    }
                }
            }
        } finally {
            if (fileInfoItem != null) {
                fileInfoItem.close();
            }
        }
        
        return groups;
    }

    @Override
    public void deliverResult(List<PhotoGroupAdapter.Group> data) {
        // A result that arrives after reset is cleared and dropped instead of cached or delivered.
        if (isReset() && data != null) {
            data.clear();
            return;
        }

        mGroups = data;

        if (isStarted()) {
            mFirstResultDelivered = true;
            super.deliverResult(data);
            // A change seen before this delivery triggers an immediate reload, so the result just
            // delivered is followed by a current one.
            if (mIsPendingLoad) {
                forceLoad();
                mIsPendingLoad = false;
            }
        }
    }

    @Override
    protected void onStartLoading() {
        // Cleared so that changes arriving before the cached or new result is delivered are
        // deferred. The provider URI is observed with descendants; the grouping URI is observed
        // exactly. The registrations of an earlier start are dropped first.
        mFirstResultDelivered = false;
        if (mGroups != null) {
            deliverResult(mGroups);
        }
        getContext().getContentResolver().unregisterContentObserver(mMediaContentObserver);
        getContext().getContentResolver().registerContentObserver(
                ProviderWrapper.PROVIDER_NOTIFICATION_URI, true, mMediaContentObserver);
        getContext().getContentResolver().registerContentObserver(
                MomentGroupStrategy.GROUPING_NOTIFICATION_URI, false, mMediaContentObserver);
        // Loads when a change was flagged while stopped or when no result is cached yet.
        if (takeContentChanged() || mGroups == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Changes that arrive while stopped are deferred through mIsPendingLoad instead of
        // starting a load.
        mFirstResultDelivered = false;
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Stops and cancels any load, drops the cached list and stops observing, so a later start
        // begins with a fresh load.
        onStopLoading();

        if (mGroups != null) {
            mGroups.clear();
            mGroups = null;
        }

        getContext().getContentResolver().unregisterContentObserver(mMediaContentObserver);
    }

}
