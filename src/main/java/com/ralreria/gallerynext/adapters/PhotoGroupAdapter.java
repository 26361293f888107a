/*
 * Shows photo groups as rows of GroupedPhotoView, alternating between two layouts by even and odd
 * position. Each row is bound to a Group's count, bucket, photos and its name and description as
 * formatted by the grouping strategy chosen in the constructor, plus a shared click listener.
 * Group keeps its photos both in a map keyed by normalized id, which filters duplicates and finds
 * removals, and in an insertion-ordered list that the view receives. The two collections are
 * changed together.
 */
package com.ralreria.gallerynext.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.data.GroupManager;
import com.ralreria.gallerynext.data.GroupedItem;
import com.ralreria.gallerynext.data.GroupingStrategy;
import com.ralreria.gallerynext.views.GroupedPhotoView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class PhotoGroupAdapter extends ArrayAdapter<PhotoGroupAdapter.Group> {
    private static final String TAG = PhotoGroupAdapter.class.getSimpleName();

    private int mOrientation;
    private Activity mContext;
    private GroupingStrategy mGroupingStrategy;
    private GroupedPhotoView.GroupPhotoClickListener mGroupPhotoClickListener;

    public PhotoGroupAdapter(Activity context, List<Group> objects,
                             GroupedPhotoView.GroupPhotoClickListener groupPhotoClickListener,
                             String groupStrategy,
                             int orientation) {
        super(context, 0, objects);
        this.mContext = context;
        this.mOrientation = orientation;
        this.mGroupPhotoClickListener = groupPhotoClickListener;
        // The strategy is resolved once from its name and used for every row's name and
        // description.
        this.mGroupingStrategy = GroupManager.getInstance(mContext).getGroupingStrategy(groupStrategy);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        // Even positions use photo_group_item and odd positions use the inverse layout: position 3
        // gets photo_group_item_inverse.
        int resId = position % 2 == 0 ? R.layout.photo_group_item : R.layout.photo_group_item_inverse;
        GroupedViewHolder groupedViewHolder;
        // A recycled view is reused only if its holder records the same layout; otherwise a fresh
        // one is inflated. The tag cast assumes every recycled view came from this adapter.
        if (convertView == null || ((GroupedViewHolder) convertView.getTag()).resId != resId) {
            // Verify layout compatibility
            convertView = LayoutInflater.from(context).inflate(resId, parent, false);
            groupedViewHolder = new GroupedViewHolder();
            groupedViewHolder.resId = resId;
            groupedViewHolder.view = (GroupedPhotoView) convertView;
            convertView.setTag(groupedViewHolder);
        } else {
            groupedViewHolder = (GroupedViewHolder) convertView.getTag();
        }

        Group group = getItem(position);
        groupedViewHolder.view.bindView(group.getGroupCount(), group.getBucket(),
                mGroupingStrategy.formatName(context, group.getName()),
                mGroupingStrategy.formatDescription(context, group.getDescription()),
                group.getPhotos());
        // Set on every bind, because a recycled view may have been bound by another adapter
        // instance with a different listener.
        groupedViewHolder.view.setGroupPhotoClickListener(mGroupPhotoClickListener);

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // One count for each of the two alternating layouts.
        return 2;
    }

    public void setOrientation(int orientation) {
        this.mOrientation = orientation;
    }

    /**
     * Records the layout a row was inflated from, so getView can tell whether a recycled row fits
     * the current position.
     */
    private static class GroupedViewHolder {
        GroupedPhotoView view;
        int resId;
    }

    public static class Group implements Comparable<Group> {
        /**
         * The map filters duplicates and finds removals by normalized id; photoList keeps
         * insertion order and is the list the view receives.
         */
        private final LinkedHashMap<String, GroupedPhotoView.PhotoInfo> photos = new LinkedHashMap<>();
        private final ArrayList<GroupedPhotoView.PhotoInfo> photoList = new ArrayList<>();
        private final String name;
        private final String description;
        private final String bucket;
        /**
         * Count and date are the only fields that update can change; name, description and bucket
         * are fixed at construction.
         */
        private int groupCount;
        private long dateTaken;

        public Group(GroupedItem groupedItem) {
            this.name = groupedItem.getName();
            this.description = groupedItem.getDescription();
            this.bucket = groupedItem.getBucket();
            this.groupCount = groupedItem.getBucketCount();
            this.dateTaken = groupedItem.getDateTaken();
        }

        public boolean update(GroupedItem groupedItem) {
            boolean changed;
            // Returns true only when the count or the date taken differs. Photos are left
            // untouched either way.
            if (groupedItem.getBucketCount() != this.groupCount ||
                    groupedItem.getDateTaken() != this.dateTaken) {
                this.groupCount = groupedItem.getBucketCount();
                this.dateTaken = groupedItem.getDateTaken();
                changed = true;
            } else {
                changed = false;
            }
            return changed;
        }

        public String getName() {
            return name;
        }

        public String getBucket() {
            return bucket;
        }

        public String getDescription() {
            return description;
        }

        public int getGroupCount() {
            return groupCount;
        }

        public ArrayList<GroupedPhotoView.PhotoInfo> getPhotos() {
            return photoList;
        }

        public void addPhoto(String normalizedId, String contentUrl, int mediaType, long datetaken) {
            // The first photo added for an id wins; later calls with the same id are ignored, so
            // the list keeps first-insertion order.
            if (photos.get(normalizedId) == null) {
                GroupedPhotoView.PhotoInfo info = new GroupedPhotoView.PhotoInfo(contentUrl, mediaType, datetaken);
                photos.put(normalizedId, info);
                photoList.add(info);
            }
        }

        public void removePhoto(String normalizedId) {
            GroupedPhotoView.PhotoInfo info = photos.remove(normalizedId);
            if (info != null) {
                // The list is searched linearly for the entry the map returned.
                photoList.remove(info);
            }
        }

        public void clear() {
            photos.clear();
            photoList.clear();
        }

        @Override
        public int compareTo(Group another) {
            // Newest first: a Group with dateTaken 200 compared with one at 100 gives signum(-100)
            // = -1, so it sorts ahead.
            return Long.signum(another.dateTaken - this.dateTaken);
        }

        @Override
        public String toString() {
            return "Group{" +
                    "name='" + name + '\'' +
                    ", description='" + description + '\'' +
                    ", bucket='" + bucket + '\'' +
                    ", groupCount=" + groupCount +
                    ", dateTaken=" + dateTaken +
                    ", photoList count=" + photoList.size() +
                    '}';
        }
    }
}
