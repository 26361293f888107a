/*
 * Defines what each grouping strategy provides: cursors for groups, for media info across groups
 * and for the photos of one bucket. It also provides name and description formatting for a bucket,
 * the projection fragments behind those queries, a pre-cache hook and an SQL setup step that takes
 * a database.
 */
package com.ralreria.gallerynext.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public interface GroupingStrategy {

    /**
     * Column aliases that grouped cursors expose and that GroupedItem, GroupedPhotoItem and
     * MediaInfoItem look up by name.
     */
    public interface GroupedColumns {
        String _ID = BaseColumns._ID;
        String NAME = "name";
        String DESCRIPTION = "description";
        String COUNT = "count";
        String BUCKET = "bucket";
        String DATE_TAKEN = "datetaken";
    }

    MediaInfoItem getMediaInfoCursorForStrategy(Context context);
    GroupedItem getGroupedItemCursor(Context context);
    GroupedPhotoItem getPhotoItemCursorForBucket(Context context, String bucket, GalleryLoader.MediaType mediaType);

    String formatName(Context context, String bucket);
    String formatDescription(Context context, String bucket);
    void preCacheGroups();

    String[] getGroupedItemProjection();
    String getGroupBucketProjection();
    String getNameColumnProjection();
    String getDescriptionColumnProjection();
    String[] getProjectionForGroup();

    void execSQL(SQLiteDatabase sqLiteDatabase);
}
