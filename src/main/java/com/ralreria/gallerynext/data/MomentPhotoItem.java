/*
 * Extends PhotoItem with the moment and geocache columns of a moment-grouped query: moment name,
 * geocache id, place name, city, state and country. getProjection lists those columns after the
 * photo columns and aliases content_url to DATA, which PhotoItem reads as the content URL.
 * MomentPhotoHolder copies one row into fixed fields. getMomentPhoto snapshots the current or
 * first row, and getMomentPhotos snapshots every row and then restores the cursor position.
 */
package com.ralreria.gallerynext.data;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MomentPhotoItem extends PhotoItem {

    private int mColumnMomentName;
    private int mColumnGeoCacheId;
    private int mColumnPrettyName;
    private int mColumnCity;
    private int mColumnState;
    private int mColumnCountry;

    /**
     * Column names that the moment query returns and the constructor resolves to indexes.
     */
    public static interface MomentGroupColumns {
        String MOMENT_NAME = "moment_name";
        String GEOCACHE_ID = "geocache_id";
        String PRETTY_NAME = "pretty_name";
        String CITY = "city";
        String STATE = "state";
        String COUNTRY = "country";
    }

    /**
     * Resolves the moment columns after PhotoItem has resolved its own; any column absent from the
     * cursor gets index -1.
     */
    public MomentPhotoItem(Cursor cursor) {
        super(cursor);
        mColumnMomentName = cursor.getColumnIndex(MomentGroupColumns.MOMENT_NAME);
        mColumnGeoCacheId = cursor.getColumnIndex(MomentGroupColumns.GEOCACHE_ID);
        mColumnPrettyName = cursor.getColumnIndex(MomentGroupColumns.PRETTY_NAME);
        mColumnCity = cursor.getColumnIndex(MomentGroupColumns.CITY);
        mColumnState = cursor.getColumnIndex(MomentGroupColumns.STATE);
        mColumnCountry = cursor.getColumnIndex(MomentGroupColumns.COUNTRY);
    }

    /**
     * Leaves out DATE_ADDED, DATE_MODIFIED, ORIENTATION and BUCKET_ID, so PhotoItem lookups only
     * get a valid index for the photo columns listed here. content_url is aliased to DATA so
     * getContentUrl returns it.
     */
    public static String[] getProjection() {
        return new String[]{
                BaseColumns._ID,
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.LATITUDE,
                MediaStore.Images.ImageColumns.LONGITUDE,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                "local",
                "content_url AS " + MediaStore.MediaColumns.DATA,
                "authority",
                "normalized_id",
                MomentGroupColumns.MOMENT_NAME,
                MomentGroupColumns.GEOCACHE_ID,
                MomentGroupColumns.PRETTY_NAME,
                MomentGroupColumns.CITY,
                MomentGroupColumns.STATE,
                MomentGroupColumns.COUNTRY
        };
    }

    public String getMomentName() {
        return mCursor.getString(mColumnMomentName);
    }

    /**
     * Read as a number from the geocache_id column that the moment query joins in.
     */
    public long getGeoCacheId() {
        return mCursor.getLong(mColumnGeoCacheId);
    }

    /**
     * Returns the pretty_name column; the holder stores this value as prettyName.
     */
    public String getGeoName() {
        return mCursor.getString(mColumnPrettyName);
    }

    public String getCity() {
        return mCursor.getString(mColumnCity);
    }

    public String getState() {
        return mCursor.getString(mColumnState);
    }

    public String getCountry() {
        return mCursor.getString(mColumnCountry);
    }

    /**
     * Immutable snapshot of one moment photo row, including the photo fields inherited from
     * PhotoItem. It stays usable after the cursor moves or closes, and only this class can create
     * one.
     */
    public static class MomentPhotoHolder {
        private final long id;
        private final String normalizedId;
        private final long geoCacheId;
        private final String momentName;
        private final String prettyName;
        private final String city;
        private final String state;
        private final String country;
        private final double latitude;
        private final double longitude;
        private final String contentUrl;
        private final long dateTaken;
        private final boolean hasLocation;

        /**
         * Reads every getter on the item's current row, so the item must be positioned on a row.
         * hasLocation is captured here from whether latitude and longitude were non-null at that
         * moment.
         */
        private MomentPhotoHolder(MomentPhotoItem photoItem) {
            id = photoItem.getId();
            normalizedId = photoItem.getNormalizedId();
            geoCacheId = photoItem.getGeoCacheId();
            momentName = photoItem.getMomentName();
            prettyName = photoItem.getGeoName();
            city = photoItem.getCity();
            state = photoItem.getState();
            country = photoItem.getCountry();
            latitude = photoItem.getLatitude();
            longitude = photoItem.getLongitude();
            contentUrl = photoItem.getContentUrl();
            dateTaken = photoItem.getDateTaken();
            hasLocation = photoItem.hasLocation();
        }

        public long getId() {
            return id;
        }

        public String getNormalizedId() {
            return normalizedId;
        }

        public long getGeoCacheId() {
            return geoCacheId;
        }

        public String getMomentName() {
            return momentName;
        }

        public String getPrettyName() {
            return prettyName;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getCountry() {
            return country;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getContentUrl() {
            return contentUrl;
        }

        public long getDateTaken() {
            return dateTaken;
        }

        public boolean hasLocation() {
            return hasLocation;
        }
    }

    /**
     * Returns null for an empty cursor or one past its last row. A cursor before its first row is
     * moved there; otherwise the current row is copied and the position is kept.
     */
    public MomentPhotoHolder getMomentPhoto() {
        MomentPhotoHolder momentPhoto = null;
        if (getCount() != 0) {
            if (isBeforeFirst()) {
                if (moveToFirst()) {
                    momentPhoto = new MomentPhotoHolder(this);
                }
            } else if (!isAfterLast()) {
                momentPhoto = new MomentPhotoHolder(this);
            }
        }
        return momentPhoto;
    }

    /**
     * Copies all rows from first to last and then calls moveToPosition with the starting position.
     * For example, a cursor that started at row 2 of 5 is returned to row 2. An empty cursor
     * yields an empty list and is left where it was.
     */
    public List<MomentPhotoHolder> getMomentPhotos() {
        List<MomentPhotoHolder> momentPhotos = new ArrayList<MomentPhotoHolder>(getCount());
        if (getCount() != 0) {
            int starting = getPosition();
            if (moveToFirst()) {
                do {
                    momentPhotos.add(new MomentPhotoHolder(this));
                } while(moveToNext());
                moveToPosition(starting);
            }
        }
        return momentPhotos;
    }

}
