/*
 * Host stand-in: the device's geocoder service behind android.location.Geocoder, as a Robolectric
 * shadow. It answers from a small table of places: the nearest place to the asked position wins.
 */
package com.ralreria.gallerynext.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class HostGeocoder {

    /** name, city, state, latitude, longitude */
    static final Object[][] PLACES = {
            {"Golden Gate Park", "San Francisco", "California", 37.7694, -122.4862},
            {"Central Park", "New York", "New York", 40.7829, -73.9654},
            {"Zilker Park", "Austin", "Texas", 30.2669, -97.7729},
            {"Space Needle", "Seattle", "Washington", 47.6205, -122.3493},
    };

    @Implementation
    protected static boolean isPresent() {
        // Always true here, whereas Android's Geocoder answers true only when the device has a
        // geocoding backend.
        return true;
    }

    /**
     * Ignores maxResults and skips Android's IllegalArgumentException for a latitude beyond ±90 or
     * a longitude beyond ±180; any position gets exactly one address, the nearest table place.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Object[] nearest = null;
        double best = Double.MAX_VALUE;
        for (Object[] place : PLACES) {
            double dLat = (Double) place[3] - latitude;
            double dLng = (Double) place[4] - longitude;
            double d = dLat * dLat + dLng * dLng;
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        Address address = new Address(Locale.US);
        address.setFeatureName((String) nearest[0]);
        address.setLocality((String) nearest[1]);
        address.setAdminArea((String) nearest[2]);
        address.setCountryName("United States");
        address.setCountryCode("US");
        address.setLatitude((Double) nearest[3]);
        address.setLongitude((Double) nearest[4]);
        List<Address> result = new ArrayList<Address>();
        result.add(address);
        return result;
    }
}
