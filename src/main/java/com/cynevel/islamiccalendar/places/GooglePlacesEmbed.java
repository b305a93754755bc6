/*
 * Runs one Google Places find-place-from-text query, biased toward a circle around a location, and
 * turns the returned candidates into PlacesList and Place objects. searchJsonRaw builds the URL
 * and logs it, downloadUrl fetches the body as one string, and parse reads only name, icon and
 * coordinates from each candidate. parse makes no details requests. getPlaceDetails and
 * parsePlacesDetails read a details response the same way as the nearby-search client does. JSON
 * errors are caught and yield partly filled or null objects.
 */
package com.cynevel.islamiccalendar.places;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlacesEmbed {
    /**
     * Global constants
     * Replace your google api key here
     */
    private static final String API_KEY = ""; // place your API key here

    // Google Places serach url's
    private static final String PLACES_SEARCH_URL = "https://maps.googleapis.com/maps/api/place/findplacefromtext/json?";
    private static final String PLACES_TEXT_SEARCH_URL = "https://maps.googleapis.com/maps/api/place/search/json?";
    private static final String PLACES_DETAILS_URL = "https://maps.googleapis.com/maps/api/place/details/json?";

    public PlacesList searchJsonRaw(double latitude, double longitude, double radius, String types) throws IOException {

        // find places matching the text, biased to a circle around the location
        String input = "input=" + URLEncoder.encode(types, "UTF-8");
        String url = PLACES_SEARCH_URL + input + "&inputtype=textquery&fields=geometry,icon,name&locationbias=circle:" + radius + "@" + latitude + "," + longitude + "&key=" + API_KEY;

        // The full request URL and, below, the raw response are logged at debug level under the
        // tag "GooglePlaces".
        Log.d("GooglePlaces", "url=" + url);

        String data;

        // Fetching the data from url
        data = downloadUrl(url);

        Log.d("GooglePlaces", "data=" + data);

        // An empty string is what downloadUrl returns on failure, and it becomes null here rather
        // than an empty PlacesList.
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

            place.status = jsonObj.getString("status");
            JSONObject result = jsonObj.getJSONObject("result");

            place.result = new Place();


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

            // status is read before the "candidates" array, so a response without candidates still
            // returns a PlacesList with its status and null results.
            placesList.status = jsonObj.getString("status");

            // Getting JSON Array node
            JSONArray results = jsonObj.getJSONArray("candidates");

            int cnt = results.length();

            // With no candidates, places stays null, so results is null rather than an empty list.
            if (cnt > 0) {
                places = new ArrayList<Place>();
                for (int i = 0; i < cnt; i++) {
                    try {
                        JSONObject result = (JSONObject) results.get(i);
                        Place place = new Place();

                        // name, icon and geometry are required, and a missing one throws, so that
                        // candidate is skipped. The fields never set here stay null, so toString
                        // on a parsed place gives "name - null - null".
                        place.name = result.getString("name");
                        place.icon = result.getString("icon");

                        place.geometry = new Place.Geometry();
                        place.geometry.location = new Place.Location();

                        place.geometry.location.lat =  result.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                        place.geometry.location.lng = result.getJSONObject("geometry").getJSONObject("location").getDouble("lng");

                        places.add(place);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
            placesList.results = places;
        } catch (JSONException e) {
            // malformed response: return what was parsed so far
        }

        return placesList;
    }

    private PlaceDetails getPlaceDetails(String placeId) throws IOException {
        // referece to get more info
        String reference = "placeid=" + placeId;

        String url = PLACES_DETAILS_URL + reference + "&key=" + API_KEY;

        String data;

        // Fetching the data from url
        data = downloadUrl(url);

        // Null on an empty download. Otherwise the result of parsePlacesDetails, which may itself
        // be null or partly filled.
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
        // Assigned only after the full body is read, so any failure while connecting or reading
        // returns this empty string.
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

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb  = new StringBuffer();

            String line;
            // Lines are joined without separators, which JSON parsing tolerates.
            while( ( line = br.readLine())  != null){
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        } catch(Exception e){
            // Errors are logged under "PlacesEmbed", a different tag from the request and response
            // logs.
            Log.e("PlacesEmbed", e.toString());
        } finally{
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
