/*
 * Fetches current weather for a latitude and longitude from an OpenWeatherMap-style HTTP endpoint
 * and turns the JSON reply into a WeatherDetail. downloadWeatherDetail builds the query URL,
 * downloadUrl reads the whole response as text, and parse copies fields into the WeatherDetail and
 * its WeatherCondition list. getImage separately downloads an icon image as raw bytes. Failures
 * are swallowed at each step, so callers see null or a partly filled object rather than
 * exceptions. Both base URLs can be replaced through system properties, which are read once when
 * the class loads.
 */
package com.cynevel.islamiccalendar.weather;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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

public class WeatherInfo {
	
    // Settings, so that a run can point the app at another server
    private static String IMG_URL = System.getProperty("islamiccalendar.weather.img.url", "http://openweathermap.org/img/w/");

	private static String API_KEY = "YOUR_OPENWEATHERMAP_API_KEY";
	/**
	 * The base query URL ends in "?", so the parameters appended in downloadWeatherDetail begin
	 * the query string directly.
	 */
	private static String OPENWEATHERMAP_URL = System.getProperty("islamiccalendar.weather.url", "http://api.openweathermap.org/data/2.5/weather?");

	public WeatherInfo() {		
	}
	
	// Downloading weather [json] data by given location
	public WeatherDetail downloadWeatherDetail(double lat, double lng) {
		WeatherDetail _weatherDetail = null;
		// Coordinates are appended with Java's default double formatting; for example, lat 21.5
		// and lng 39.25 give "lat=21.5&lon=39.25&APPID=" followed by the key.
		StringBuilder sb = new StringBuilder(OPENWEATHERMAP_URL)
		.append("lat=" + lat + "&lon=" + lng)
		.append("&APPID=" + API_KEY);
		String data;
		try {
			data = downloadUrl(sb.toString());
			// downloadUrl returns "" on any failure, so an empty body skips parsing and this
			// method returns null.
			if (data != null && !"".equals(data)) {
				_weatherDetail = parse(data);
			}
		} catch (IOException e) {
		}
		return _weatherDetail;
	}
	
	// Parsing json string
	public WeatherDetail parse(String data) throws IOException {
		// Returns null only when the text is not a JSON object. Once the WeatherDetail exists, a
		// JSONException from any later required key stops parsing, and the caller gets the fields
		// set up to that point.
		WeatherDetail _weatherDetail=null;
	    try {
	    	JSONObject jObj = new JSONObject(data);
	    	
	    	_weatherDetail = new WeatherDetail();

	    	String cod = jObj.getString("cod");
	    	_weatherDetail.setCod(cod);
	    	// Any cod other than "200" marks the result as an error and keeps the server's message
	    	// when one is present.
	    	if (cod != null && !"200".equals(cod)) {
	    		_weatherDetail.setStatus("Error");
		    	if (jObj.has("message")) {
		    		_weatherDetail.setMessage(jObj.getString("message"));
		    	}
		    } else {
	    		_weatherDetail.setStatus("Success");
		    }
	    	
	    	// id, name and dt are required, so an error reply that lacks them ends parsing here
	    	// with cod, status and message already set.
	    	_weatherDetail.setId(jObj.getString("id"));
	    	_weatherDetail.setName(jObj.getString("name"));
	    	_weatherDetail.setDt(jObj.getString("dt"));
	    	
	    	JSONObject objCoord = jObj.getJSONObject("coord");
	    	if (objCoord != null) {
	    		_weatherDetail.setCoordLat(objCoord.getString("lat"));
	    		_weatherDetail.setCoordLon(objCoord.getString("lon"));
	    	}
	    	
	    	// temp, humidity and pressure are required inside main; temp_min and temp_max are
	    	// optional, and their setters are skipped when absent.
	    	JSONObject objMain = jObj.getJSONObject("main");
	    	if (objMain != null) {
	    		_weatherDetail.setMainTemp(objMain.getDouble("temp"));
	    		if (objMain.has("temp_min")) { _weatherDetail.setMainTempMin(objMain.getDouble("temp_min")); }
	    		if (objMain.has("temp_max")) { _weatherDetail.setMainTempMax(objMain.getDouble("temp_max")); }
	    		_weatherDetail.setMainHumidity(objMain.getDouble("humidity"));
	    		_weatherDetail.setMainPressure(objMain.getDouble("pressure"));
	    	}
	    	
	    	JSONObject objWind = jObj.getJSONObject("wind");
	    	if (objWind != null) {
	    		_weatherDetail.setWindSpeed(objWind.getDouble("speed"));
	    		if (objWind.has("deg")) { _weatherDetail.setWindDeg(objWind.getDouble("deg")); }
	    		if (objWind.has("gust")) { _weatherDetail.setWindGust(objWind.getDouble("gust")); }
	    	}
	    	
	    	JSONObject objClouds = jObj.getJSONObject("clouds");
	    	if (objClouds != null) {
	    		_weatherDetail.setCloudsAll(objClouds.getString("all"));
	    	}
	    	
	    	// rain and snow are optional blocks, and each of their 3h and 1h values is copied only
	    	// if present.
	    	if (jObj.has("rain")) {
	    		JSONObject objRain = jObj.getJSONObject("rain");
		    	if (objRain != null) {
		    		if (objRain.has("3h")) { _weatherDetail.setRain3h(objRain.getString("3h")); }
		    		if (objRain.has("1h")) { _weatherDetail.setRain1h(objRain.getString("1h")); }
		    	}
	    	}
	    	
	    	if (jObj.has("snow")) {
	    		JSONObject objSnow = jObj.getJSONObject("snow");
		    	if (objSnow != null) {
		    		if (objSnow.has("3h")) { _weatherDetail.setSnow3h(objSnow.getString("3h")); }
		    		if (objSnow.has("1h")) { _weatherDetail.setSnow1h(objSnow.getString("1h")); }
		    	}
	    	}

	    	if (jObj.has("weather")) {
		    	JSONArray arrWeather = jObj.getJSONArray("weather");
		    	int len = arrWeather.length();
				List<WeatherCondition> weatherCondition = null;
		    	// An empty weather array sets the condition list to null rather than to an empty
		    	// list; a missing array skips the setter entirely.
		    	if (len > 0) {
		    		weatherCondition = new ArrayList<WeatherCondition>();
		    		for (int i=0; i<len; i++) {
		    			JSONObject obj = (JSONObject) arrWeather.get(i);
		    			WeatherCondition _weatherCondition = new WeatherCondition();
		    			_weatherCondition.setWeatherId(obj.getString("id"));
		    			_weatherCondition.setWeatherMain(obj.getString("main"));
		    			_weatherCondition.setWeatherDescription(obj.getString("description"));
		    			_weatherCondition.setWeatherIcon(obj.getString("icon"));
		    			weatherCondition.add(_weatherCondition);
		    		}
		    	}
		    	_weatherDetail.setWeatherCondition(weatherCondition);
	    	}
	    	
	    	if (jObj.has("sys")) {
		    	JSONObject objSys = jObj.getJSONObject("sys");
		    	if (objSys.has("country")) { _weatherDetail.setSysCountry(objSys.getString("country")); }
		    	// Sunrise and sunset stay strings here;
		    	// WeatherConditionUtil.getWeatherIconResourceId later parses them as epoch
		    	// seconds.
		    	if (objSys.has("sunrise")) { _weatherDetail.setSysSunrise(objSys.getString("sunrise")); }
		    	if (objSys.has("sunset")) { _weatherDetail.setSysSunset(objSys.getString("sunset")); }
	    	}

		} catch (JSONException e) {
		}
	    
	    return _weatherDetail;
	}

	// Downloading weather data from url
	private String downloadUrl(String strUrl) throws IOException {
		// data starts as "" and stays so if anything fails, since every Throwable during the read
		// is caught. For an HTTP error status, getInputStream throws, so no error body is read.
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
			// Storing the data into string buffer object
			StringBuffer sb  = new StringBuffer();
			String line = "";
			// readLine drops line terminators, so lines are joined with nothing between them; this
			// works for JSON, where line breaks carry no meaning.
			while( ( line = br.readLine())  != null){
				sb.append(line);
			}
			data = sb.toString();
			br.close();
		}catch(Throwable e){
		} finally {
			// Each cleanup step has its own catch, so a failed or absent stream does not prevent
			// the disconnect.
			try {
		        iStream.close();
			} catch (Throwable ignore) {}
			try {
		        urlConnection.disconnect();
			} catch (Throwable ignore) {}
		}
		return data;
	}
	
	/**
	 * Requests IMG_URL + code + ".png" (for example, code "abc" asks for IMG_URL followed by
	 * "abc.png") and returns the body as bytes, or null on any failure.
	 */
	public byte[] getImage(String code) {
        InputStream in = null;
        HttpURLConnection urlConnection = null;
		try {
			String url = IMG_URL+code+".png";
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.connect();
                
            in = new BufferedInputStream(urlConnection.getInputStream());
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
                    
            int count;
            // Copies the body in 1024-byte chunks until read returns -1 at end of stream; the
            // finally block still closes the stream and disconnects after the return below.
            while((count = in.read(buffer)) != -1){
            	out.write(buffer, 0, count);
            }
            return out.toByteArray(); 
        } catch (Throwable e) {
        } finally {
        	try {
        		in.close();
        	} catch (Throwable ignore) {}
			try {
		        urlConnection.disconnect();
			} catch (Throwable ignore) {}
        }
		return null;
	}
}
