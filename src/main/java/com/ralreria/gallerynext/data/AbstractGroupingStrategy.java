/*
 * Base for grouping strategies. It gives no-op defaults for precaching and view-creating SQL, and
 * pass-through name and description formatting. It builds the group-level and item-level SQL
 * projections from the name, description and bucket expressions a subclass supplies. Subclasses
 * create their view in execSQL and query it with these projections.
 */
package com.ralreria.gallerynext.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class AbstractGroupingStrategy implements GroupingStrategy {

    protected final Context mContext;

    /**
     * preCacheGroups runs from this constructor, before a subclass's own fields are initialized,
     * so an override must not depend on them.
     */
    AbstractGroupingStrategy(Context context) {
        mContext = context;

        // Precache anything we need the first time.
        preCacheGroups();
    }

    @Override
    public void preCacheGroups() {

        // default does nothing
        // override if you need to precache any data

    }

    @Override
    public void execSQL(SQLiteDatabase db) {
        // Does nothing by default
    }

    @Override
    public String formatName(Context context, String name) {
        return name;
    }

    @Override
    public String formatDescription(Context context, String description) {
        return description;
    }

    @Override
    public String[] getGroupedItemProjection() {
        // One row per group when the query groups by bucket: count(_id) counts its items and
        // max(datetaken) gives the newest. With AlbumGroupStrategy this yields
        // "bucket_display_name AS name" and "authority AS description".
        return new String[] {
                "_id",
                getNameColumnProjection() + " AS name",
                getDescriptionColumnProjection() + " AS description",
                "count(_id) AS count",
                "max(datetaken) AS datetaken",
                getGroupBucketProjection() + " AS bucket"
        };
    }

    @Override
    public String[] getProjectionForGroup() {
        // Per-item columns. content_url is aliased to _data, so readers of _data get the generated
        // URI instead of a file path.
        return new String[] {
                "_id",
                "title",
                "mime_type",
                "latitude",
                "longitude",
                "datetaken",
                "orientation",
                "bucket_display_name",
                "_size",
                "width",
                "height",
                "media_type",
                "local",
                "content_url AS _data",
                "authority",
                "normalized_id",
                getGroupBucketProjection() + " AS bucket"
        };
    }

    /**
     * A new list is built on each call, so subclasses can append columns without affecting each
     * other.
     */
    protected ArrayList<String> getDefaultViewColumns() {
        ArrayList<String> columns = new ArrayList<>();
        columns.add("_id");
        columns.add("date_added");
        columns.add("date_modified");
        columns.add("datetaken");
        columns.add("mime_type");
        columns.add("title");
        columns.add("orientation");
        columns.add("bucket_id");
        columns.add("bucket_display_name");
        columns.add("_size");
        columns.add("media_type");
        columns.add("width");
        columns.add("height");
        columns.add("local");
        columns.add("is_original");
        columns.add("hidden");
        columns.add("normalized_id");
        columns.add("authority");
        columns.add("account_id");
        columns.add("total_pixels");
        return columns;
    }
}
