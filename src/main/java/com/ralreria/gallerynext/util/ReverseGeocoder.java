package com.ralreria.gallerynext.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Turns locations into place names through the platform Geocoder.
 */
public class ReverseGeocoder {
    private static final String TAG = ReverseGeocoder.class.getSimpleName();

    private final Geocoder mGeocoder;

    public ReverseGeocoder(Context context) {
        mGeocoder = new Geocoder(context);
    }

    /**
     * True when the platform has a geocoder backend.
     */
    public boolean hasGeocoder() {
        return Geocoder.isPresent();
    }

    /**
     * Looks up the average location of the set and describes it as a place, city and state.
     * Returns null when nothing is known there (or there is no geocoder). The place has no
     * geocache id (-1) and carries the looked-up location.
     */
    public PrettyPlace makePrettyPlace(SetLatLong setLatLong) {
        if (setLatLong == null || !hasGeocoder()) {
            return null;
        }
        LatLong location = setLatLong.getAverageLatLong();
        if (location == null) {
            return null;
        }
        Address address = lookupAddress(location.latitude, location.longitude);
        if (address == null) {
            return null;
        }
        String city = getCity(address);
        String state = getState(address);
        String country = emptyToNull(address.getCountryName());
        String name = getPlaceName(address, city, state, country);
        PrettyPlace place = new PrettyPlace(-1, name, city, state, country,
                location.latitude, location.longitude);
        return place.isValid() ? place : null;
    }

    /**
     * A name for the area the set spans: the most specific part the extreme points share (a
     * place, a city, a state or a country), or two names joined by " - " when they differ even
     * in country. Returns null when nothing is known.
     */
    public String computeAddress(SetLatLong setLatLong) {
        if (setLatLong == null || !hasGeocoder()) {
            return null;
        }
        if (!setLatLong.hasExtremes()) {
            return null;
        }
        // The two extreme points farthest apart describe the span.
        double[][] points;
        double latSpan = setLatLong.mMaxLatLatitude - setLatLong.mMinLatLatitude;
        double lonSpan = setLatLong.mMaxLonLongitude - setLatLong.mMinLonLongitude;
        if (latSpan >= lonSpan) {
            points = new double[][] {
                    { setLatLong.mMinLatLatitude, setLatLong.mMinLatLongitude },
                    { setLatLong.mMaxLatLatitude, setLatLong.mMaxLatLongitude } };
        } else {
            points = new double[][] {
                    { setLatLong.mMinLonLatitude, setLatLong.mMinLonLongitude },
                    { setLatLong.mMaxLonLatitude, setLatLong.mMaxLonLongitude } };
        }
        Address first = lookupAddress(points[0][0], points[0][1]);
        Address last;
        if (points[0][0] == points[1][0] && points[0][1] == points[1][1]) {
            last = first;
        } else {
            last = lookupAddress(points[1][0], points[1][1]);
        }
        if (first == null && last == null) {
            return null;
        }
        if (first == null || last == null) {
            Address known = first != null ? first : last;
            return firstNonEmpty(getPlaceName(known, getCity(known), getState(known),
                    known.getCountryName()), getCity(known), getState(known),
                    known.getCountryName());
        }

        String firstCity = getCity(first);
        String lastCity = getCity(last);
        String firstState = getState(first);
        String lastState = getState(last);
        String firstCountry = emptyToNull(first.getCountryName());
        String lastCountry = emptyToNull(last.getCountryName());
        String firstPlace = getPlaceName(first, firstCity, firstState, firstCountry);
        String lastPlace = getPlaceName(last, lastCity, lastState, lastCountry);

        if (firstPlace != null && equalsIgnoreCase(firstPlace, lastPlace)
                && equalsIgnoreCase(firstCity, lastCity)) {
            return firstPlace;
        }
        if (firstCity != null && equalsIgnoreCase(firstCity, lastCity)
                && equalsIgnoreCase(firstState, lastState)) {
            return firstCity;
        }
        if (firstState != null && equalsIgnoreCase(firstState, lastState)
                && equalsIgnoreCase(firstCountry, lastCountry)) {
            if (firstCity != null && lastCity != null) {
                return firstCity + " - " + lastCity;
            }
            return firstState;
        }
        if (firstCountry != null && equalsIgnoreCase(firstCountry, lastCountry)) {
            if (firstState != null && lastState != null) {
                return firstState + " - " + lastState;
            }
            return firstCountry;
        }
        String from = firstNonEmpty(firstCountry, firstState, firstCity);
        String to = firstNonEmpty(lastCountry, lastState, lastCity);
        if (from == null || to == null) {
            return from != null ? from : to;
        }
        return from + " - " + to;
    }

    private Address lookupAddress(double latitude, double longitude) {
        try {
            @SuppressWarnings("deprecation")
            List<Address> addresses = mGeocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            Log.w(TAG, "Geocoder lookup failed for " + latitude + "," + longitude, e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid location " + latitude + "," + longitude, e);
        }
        return null;
    }

    private static String getCity(Address address) {
        return firstNonEmpty(address.getLocality(), address.getSubAdminArea(),
                address.getSubLocality());
    }

    private static String getState(Address address) {
        return firstNonEmpty(address.getAdminArea(), address.getCountryName());
    }

    /**
     * The most specific name of the address that is not already its city, state or country, and
     * not a bare house number. Null when there is none.
     */
    private static String getPlaceName(Address address, String city, String state,
            String country) {
        String[] candidates = {
                address.getFeatureName(),
                address.getPremises(),
                address.getThoroughfare(),
                address.getSubLocality()
        };
        for (String candidate : candidates) {
            if (TextUtils.isEmpty(candidate) || TextUtils.isDigitsOnly(candidate)) {
                continue;
            }
            if (equalsIgnoreCase(candidate, city) || equalsIgnoreCase(candidate, state)
                    || equalsIgnoreCase(candidate, country)) {
                continue;
            }
            return candidate;
        }
        return null;
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    private static boolean equalsIgnoreCase(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    /**
     * A latitude and longitude in degrees.
     */
    public static class LatLong {
        public double latitude;
        public double longitude;

        public LatLong(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * A set of locations: its extreme points on each axis (each with both of its coordinates)
     * and the sum of the points added, for their average.
     */
    public static class SetLatLong {
        public double mMinLatLatitude = Double.MAX_VALUE;
        public double mMinLatLongitude;
        public double mMaxLatLatitude = -Double.MAX_VALUE;
        public double mMaxLatLongitude;
        public double mMinLonLatitude;
        public double mMinLonLongitude = Double.MAX_VALUE;
        public double mMaxLonLatitude;
        public double mMaxLonLongitude = -Double.MAX_VALUE;

        private double mLatitudeSum;
        private double mLongitudeSum;
        private int mCount;

        public void addLatLong(double latitude, double longitude) {
            if (mMinLatLatitude > latitude) {
                mMinLatLatitude = latitude;
                mMinLatLongitude = longitude;
            }
            if (mMaxLatLatitude < latitude) {
                mMaxLatLatitude = latitude;
                mMaxLatLongitude = longitude;
            }
            if (mMinLonLongitude > longitude) {
                mMinLonLatitude = latitude;
                mMinLonLongitude = longitude;
            }
            if (mMaxLonLongitude < longitude) {
                mMaxLonLatitude = latitude;
                mMaxLonLongitude = longitude;
            }
            mLatitudeSum += latitude;
            mLongitudeSum += longitude;
            mCount++;
        }

        boolean hasExtremes() {
            return mMinLatLatitude <= mMaxLatLatitude && mMinLonLongitude <= mMaxLonLongitude;
        }

        /**
         * The average of the points added, or, when the extremes were set directly, of the
         * extreme points. Null for an empty set.
         */
        public LatLong getAverageLatLong() {
            if (mCount > 0) {
                return new LatLong(mLatitudeSum / mCount, mLongitudeSum / mCount);
            }
            if (!hasExtremes()) {
                return null;
            }
            return new LatLong(
                    (mMinLatLatitude + mMaxLatLatitude + mMinLonLatitude + mMaxLonLatitude) / 4,
                    (mMinLatLongitude + mMaxLatLongitude + mMinLonLongitude + mMaxLonLongitude) / 4);
        }
    }

    /**
     * The box around a location within which a cached place counts as the same place: about
     * 250 m each way.
     */
    public static class LatLonRect {
        private static final double HALF_SIDE_DEGREES = 0.0025;

        private final double mMinLatitude;
        private final double mMaxLatitude;
        private final double mMinLongitude;
        private final double mMaxLongitude;

        public LatLonRect(double latitude, double longitude) {
            mMinLatitude = Math.max(-90.0, latitude - HALF_SIDE_DEGREES);
            mMaxLatitude = Math.min(90.0, latitude + HALF_SIDE_DEGREES);
            // A degree of longitude shrinks towards the poles.
            double cos = Math.cos(Math.toRadians(latitude));
            double lonHalfSide = cos > 0.01 ? HALF_SIDE_DEGREES / cos : 180.0;
            mMinLongitude = Math.max(-180.0, longitude - lonHalfSide);
            mMaxLongitude = Math.min(180.0, longitude + lonHalfSide);
        }

        public double getMinLatitude() {
            return mMinLatitude;
        }

        public double getMaxLatitude() {
            return mMaxLatitude;
        }

        public double getMinLongitude() {
            return mMinLongitude;
        }

        public double getMaxLongitude() {
            return mMaxLongitude;
        }
    }

    /**
     * A described location: its place name (may be null), city, state and country, where it is,
     * and its row in the geocache table (-1 until it is stored there).
     */
    public static class PrettyPlace {
        private final long mGeocacheId;
        private final String mName;
        private final String mCity;
        private final String mState;
        private final String mCountry;
        private final double mLatitude;
        private final double mLongitude;

        public PrettyPlace(long geocacheId, String name, String city, String state,
                String country, double latitude, double longitude) {
            mGeocacheId = geocacheId;
            mName = name;
            mCity = city;
            mState = state;
            mCountry = country;
            mLatitude = latitude;
            mLongitude = longitude;
        }

        /**
         * The same place under a geocache id.
         */
        public PrettyPlace(long geocacheId, PrettyPlace place) {
            this(geocacheId, place.mName, place.mCity, place.mState, place.mCountry,
                    place.mLatitude, place.mLongitude);
        }

        /**
         * Whether it describes something: a city, state or country.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(mCity) || !TextUtils.isEmpty(mState)
                    || !TextUtils.isEmpty(mCountry);
        }

        public boolean hasName() {
            return !TextUtils.isEmpty(mName);
        }

        public boolean hasLocation() {
            return !Double.isNaN(mLatitude) && !Double.isNaN(mLongitude)
                    && mLatitude >= -90.0 && mLatitude <= 90.0
                    && mLongitude >= -180.0 && mLongitude <= 180.0;
        }

        public long getGeocacheId() {
            return mGeocacheId;
        }

        public String getName() {
            return mName;
        }

        public String getCity() {
            return mCity;
        }

        public String getState() {
            return mState;
        }

        public String getCountry() {
            return mCountry;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }
    }
}
