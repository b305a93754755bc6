/*
 * Queries the Google Places web service over HTTP and turns its JSON into PlacesList and Place
 * objects. searchJsonRaw builds a nearby-search URL, downloadUrl fetches the body as one string,
 * and parse walks the results array. For each entry, parse calls getPlaceDetails, which downloads
 * a details response and reads it with parsePlacesDetails, so one search costs one request plus
 * one more per result. JSON errors are caught and yield partly filled or null objects instead of
 * exceptions. The class keeps no state beyond its constants.
 */
package com.cynevel.islamiccalendar.places;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlaces {
    /**
     * Global constants
     * Replace your google api key here
     */
    private static final String API_KEY = "YOUR_API_KEY"; // place your API key here

    // Google Places serach url's; the base is a setting, so that a run can point the app at another server
    private static final String PLACES_API_URL = System.getProperty("islamiccalendar.places.url", "https://maps.googleapis.com/maps/api/place/");
    /**
     * Each endpoint is appended directly to the base, so an overriding base must end with a slash.
     * The default gives ".../place/nearbysearch/json?".
     */
    private static final String PLACES_SEARCH_URL = PLACES_API_URL + "nearbysearch/json?";
    private static final String PLACES_TEXT_SEARCH_URL = PLACES_API_URL + "search/json?";
    private static final String PLACES_DETAILS_URL = PLACES_API_URL + "details/json?";

    public PlacesList searchJsonRaw(double latitude, double longitude, double radius, String types) throws IOException {

        // get nearest places
        String location = "location=" + latitude + "," + longitude;
        // Doubles use Java's default formatting, so a radius of 1500 is written as
        // "&radius=1500.0", and the coordinates are written the same way.
        String radiusStr = "&radius=" + radius;

        // types is appended verbatim, with no separator and no encoding, so callers must pass it
        // already starting with "&" and already URL-encoded.
        String url = PLACES_SEARCH_URL + location + radiusStr + types + "&key=" + API_KEY;

        String data;

        // Fetching the data from url
        data = downloadUrl(url);

        // downloadUrl returns an empty string when connecting or reading fails. An empty body is
        // therefore reported to the caller as null rather than parsed.
        if(data == null || "".equals(data))
            return null;

        PlacesList list = parse(data);

        return list;
    }


    /**
     * Place details
     * Function to parse place details
     * @param data - JSON response of the details request
     * */
    public PlaceDetails parsePlacesDetails(String data){
        JSONObject jsonObj = null;
        PlaceDetails place = null;

        try {
            jsonObj = new JSONObject(data);

            place = new PlaceDetails();

            // getString throws when "status" is missing, and that JSONException leaves a
            // PlaceDetails with both status and result null.
            place.status = jsonObj.getString("status");
            JSONObject result = jsonObj.getJSONObject("result");

            place.result = new Place();

            // Each optional field is read only if present, so a result holding just an address
            // still parses and the other fields stay null.
            if(result.has("formatted_address"))
                place.result.formatted_address = result.getString("formatted_address");

            if(result.has("formatted_phone_number"))
                place.result.formatted_phone_number = result.getString("formatted_phone_number");

            if(result.has("website"))
                place.result.website = result.getString("website");

            if(result.has("url"))
                place.result.url = result.getString("url");


        } catch (JSONException e) {
            // malformed response: return what was parsed so far
        }
        // Null only when data is not a JSON object. Otherwise a PlaceDetails is returned, possibly
        // with a null result.
        return place;
    }
    public PlacesList parse(String data) throws IOException {
        // Creating PlacesList object
        PlacesList placesList = null;

        JSONObject jsonObj = null;
        List<Place> places = null;

        try {
            jsonObj = new JSONObject(data);
            placesList = new PlacesList();

            // status is set before the array is read, so a response without a "results" key still
            // returns a PlacesList that has its status but null results.
            placesList.status = jsonObj.getString("status");

            // Getting JSON Array node
            JSONArray results = jsonObj.getJSONArray("results");

            int cnt = results.length();

            // An empty array leaves places null, so callers see results == null rather than an
            // empty list, the same as when "results" is missing.
            if (cnt > 0) {
                places = new ArrayList<Place>();
                for (int i = 0; i < cnt; i++) {
                    try {
                        // A try per entry means a missing required key drops only that entry, and
                        // the remaining entries are still added.
                        JSONObject result = (JSONObject) results.get(i);
                        Place place = new Place();

                        place.id = result.getString("id");
                        place.name = result.getString("name");
                        place.reference = result.getString("reference");
                        place.icon = result.getString("icon");

                        place.vicinity = result.getString("vicinity");
                        place.place_id = result.getString("place_id");

                        // get more info
                        PlaceDetails detailsList = getPlaceDetails(place.place_id);

                        if(detailsList != null) {
                            // Details are copied only when the status is "OK". Any other status,
                            // or no details at all, falls back to the search's vicinity as the
                            // address and leaves phone, website and url null.
                            if ("OK".equals(detailsList.status)) {
                                place.formatted_address = detailsList.result.formatted_address;
                                place.formatted_phone_number = detailsList.result.formatted_phone_number;
                                place.website = detailsList.result.website;
                                place.url = detailsList.result.url;
                            }
                            else {
                                place.formatted_address = place.vicinity;
                            }
                        }
                        else {
                            place.formatted_address = place.vicinity;
                        }

                        place.geometry = new Place.Geometry();
                        place.geometry.location = new Place.Location();

                        // Geometry is read last, so an entry without it is dropped even though its
                        // details request has already been made.
                        place.geometry.location.lat =  result.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                        place.geometry.location.lng = result.getJSONObject("geometry").getJSONObject("location").getDouble("lng");

                        places.add(place);
                    } catch (JSONException e) {
                        // skip malformed entries
                    }

                }
            }
            // This is skipped when the array itself is missing, which leaves results null on the
            // returned list.
            placesList.results = places;
        } catch (JSONException e) {
            // malformed response: return what was parsed so far
        }

        return placesList;
    }

    /**
     * The place_id goes in the "placeid" parameter. The method returns null for an empty download,
     * otherwise whatever parsePlacesDetails produced.
     */
    private PlaceDetails getPlaceDetails(String placeId) throws IOException {
        // referece to get more info
        String reference = "placeid=" + placeId;

        String url = PLACES_DETAILS_URL + reference + "&key=" + API_KEY;

        String data;

        // Fetching the data from url
        data = downloadUrl(url);

        if(data == null || "".equals(data))
            return null;

        // get more info
        PlaceDetails placeDetails = parsePlacesDetails(data);

        return placeDetails;
    }


    /**
     * A method to download json data from url
     */
    private String downloadUrl(String strUrl) throws IOException {
        // Starts as "" and is assigned only after the whole body is read, so an exception while
        // connecting or reading returns an empty string.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(strUrl);

            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            // No charset is given, so the platform default is used, which is UTF-8 on Android.
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb  = new StringBuffer();

            String line = "";
            // readLine strips line terminators, so lines are joined with no separator. JSON does
            // not depend on whitespace between tokens, so the parse is unaffected.
            while( ( line = br.readLine())  != null){
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        }catch(Exception e){
            // failures yield whatever was read so far
        }finally{
            // Done in finally so the stream and connection are released after a failure too. Any
            // error while closing is ignored.
            try {
                if (iStream != null) iStream.close();
                urlConnection.disconnect();
            } catch (Exception e) {
                // do nothing
            }
        }
        return data;
    }
}
