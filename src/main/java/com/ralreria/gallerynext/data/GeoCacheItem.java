/*
 * Wraps a cursor of geocache rows (name, city, state, country, coordinates) and reads the current
 * row through cached column indexes. GeoCacheHolder copies one row into fixed fields so the values
 * stay valid after the cursor moves or closes. getGeoCache snapshots a single row, and
 * getGeoCaches snapshots all rows, both using the cursor movement methods this class inherits.
 */
package com.ralreria.gallerynext.data;

import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class GeoCacheItem extends AbstractGalleryItem {

    private int mColumnName;
    private int mColumnCity;
    private int mColumnState;
    private int mColumnCountry;
    private int mColumnLatitude;
    private int mColumnLongitude;

    public static interface GeoCacheColumns {
        String GEOCACHE_ID = BaseColumns._ID;
        String PRETTY_NAME = "pretty_name";
        String CITY = "city";
        String STATE = "state";
        String COUNTRY = "country";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
    }

    /**
     * Indexes are looked up once from the cursor's columns; any column absent from the cursor gets
     * index -1.
     */
    public GeoCacheItem(Cursor cursor) {
        super(cursor);
        mColumnName = cursor.getColumnIndex(GeoCacheColumns.PRETTY_NAME);
        mColumnCity = cursor.getColumnIndex(GeoCacheColumns.CITY);
        mColumnState = cursor.getColumnIndex(GeoCacheColumns.STATE);
        mColumnCountry = cursor.getColumnIndex(GeoCacheColumns.COUNTRY);
        mColumnLatitude = cursor.getColumnIndex(GeoCacheColumns.LATITUDE);
        mColumnLongitude = cursor.getColumnIndex(GeoCacheColumns.LONGITUDE);
    }

    /**
     * Lists exactly the columns the constructor looks up, so a query using this projection gives
     * every getter a valid index.
     */
    public static String[] getProjection() {
        return new String[]{
                GeoCacheColumns.GEOCACHE_ID,
                GeoCacheColumns.PRETTY_NAME,
                GeoCacheColumns.CITY,
                GeoCacheColumns.STATE,
                GeoCacheColumns.COUNTRY,
                GeoCacheColumns.LATITUDE,
                GeoCacheColumns.LONGITUDE
        };
    }

    public String getName() {
        return mCursor.getString(mColumnName);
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

    public double getLatitude() {
        return mCursor.getDouble(mColumnLatitude);
    }

    public double getLongitude() {
        return mCursor.getDouble(mColumnLongitude);
    }

    /**
     * Reads every field from the cursor's current row, so the cursor has to be positioned on a
     * row.
     */
    @Override
    public String toString() {
        return "GeoCacheItem{" +
                "Name=" + getName() +
                ", City=" + getCity() +
                ", State=" + getState() +
                ", Country=" + getCountry() +
                ", Latitude=" + getLatitude() +
                ", Longitude=" + getLongitude() +
                '}';
    }

    /**
     * Immutable snapshot of one geocache row; its constructor is private, so instances come only
     * from getGeoCache and getGeoCaches.
     */
    public static class GeoCacheHolder {
        private final long id;
        private final String name;
        private final String city;
        private final String state;
        private final String country;
        private final double latitude;
        private final double longitude;

        private GeoCacheHolder(GeoCacheItem geocacheItem) {
            id = geocacheItem.getId();
            name = geocacheItem.getName();
            city = geocacheItem.getCity();
            state = geocacheItem.getState();
            country = geocacheItem.getCountry();
            latitude = geocacheItem.getLatitude();
            longitude = geocacheItem.getLongitude();
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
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
    }

    /**
     * Returns null for an empty cursor. A cursor before its first row is moved to the first row;
     * at any other position the row there is copied and the position is left unchanged.
     */
    public GeoCacheHolder getGeoCache() {
        GeoCacheHolder geocache = null;
        if (getCount() != 0) {
            if (isBeforeFirst()) {
                if (moveToFirst()) {
                    geocache = new GeoCacheHolder(this);
                }
            } else {
                geocache = new GeoCacheHolder(this);
            }
        }
        return geocache;
    }

    /**
     * Copies every row from first to last, then moves back to the starting position. For example,
     * a fresh cursor at position -1 ends up before its first row again. An empty cursor yields an
     * empty list and is not moved.
     */
    public List<GeoCacheHolder> getGeoCaches() {
        List<GeoCacheHolder> geoCaches = new ArrayList<GeoCacheHolder>(getCount());
        if (getCount() != 0) {
            int starting = getPosition();
            if (moveToFirst()) {
                do {
                    geoCaches.add(new GeoCacheHolder(this));
                } while(moveToNext());
                moveToPosition(starting);
            }
        }
        return geoCaches;
    }
}
