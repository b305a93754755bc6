/*
 * Loads the gazetteer once into a shared static list on the first lookup and answers both searches
 * from that list.
 */
package stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the phone's geocoder, not part of the app: Robolectric's own answers nothing to
 * the geocoders the app creates. It knows the places of stubs/data/gazetteer.tsv: a name search
 * finds the places whose locality starts with the name; a coordinate finds the nearest place
 * within 50 km. Installed for every run by robolectric.properties.
 */
@Implements(Geocoder.class)
public class GeocoderStub {

    private static final double REACH_KM = 50;
    private static List<Address> places;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        Address nearest = null;
        double nearestKm = REACH_KM;
        for (Address place : places()) {
            double km = Geo.distanceKm(latitude, longitude, place.getLatitude(), place.getLongitude());
            if (km <= nearestKm) {
                nearestKm = km;
                nearest = place;
            }
        }
        List<Address> result = new ArrayList<Address>();
        // At most one address comes back whatever maxResults is, unlike the platform geocoder,
        // which can return up to maxResults.
        if (nearest != null && maxResults > 0) {
            result.add(nearest);
        }
        return result;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> result = new ArrayList<Address>();
        String name = locationName.trim().toLowerCase(Locale.US);
        for (Address place : places()) {
            if (!name.isEmpty() && place.getLocality().toLowerCase(Locale.US).startsWith(name) && result.size() < maxResults) {
                result.add(place);
            }
        }
        return result;
    }

    private static synchronized List<Address> places() throws IOException {
        if (places == null) {
            places = new ArrayList<Address>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    GeocoderStub.class.getResourceAsStream("/stubs/gazetteer.tsv"), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    String[] f = line.split("\t", -1);
                    Address address = new Address(Locale.US);
                    address.setLocality(f[0]);
                    address.setAdminArea(f[1].isEmpty() ? null : f[1]);
                    address.setCountryName(f[2]);
                    address.setCountryCode(f[3]);
                    address.setLatitude(Double.parseDouble(f[4]));
                    address.setLongitude(Double.parseDouble(f[5]));
                    places.add(address);
                }
            }
            reader.close();
        }
        return places;
    }
}
