package com.cynevel.islamiccalendar.weather;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One process-wide cache; the map is guarded by synchronizing on itself, not on the instance.
 */
public class WeatherDetailCache {
	
	/**
	 * Multiplied by 60*1000 before comparing, so 20 minutes is 1200000 ms.
	 */
	private static final long DATA_CACHE_TIMEOUT = 20L; // in minute (delta)
	private static final long MAX_CACHE_SIZE = 500L;
	
    private static WeatherDetailCache instance;
	private Map<String, WeatherDetail> data;
	
	private WeatherDetailCache() {
	}
	
    /**
     * synchronized so concurrent first calls create only one instance and one map.
     */
    public static synchronized WeatherDetailCache getInstance() {
    	if (instance == null) {
    	  instance = new WeatherDetailCache();
    	  instance.setData(new HashMap<String, WeatherDetail>());
    	}
    	return instance;
    }

    /**
     * The given cache mechanism:
     * - use lat & lng as cache key
     * - if the weather detail cached for the key is older than DATA_CACHE_TIMEOUT,
     *   it is removed from the cache and null is returned
     * - number of cache data is limitted with MAX_CACHE_SIZE 
     */

    public void putWeatherDetailInCache(double lat, double lng, WeatherDetail weatherDetail) {
		Map<String, WeatherDetail> m = getData();
		synchronized(m){
			long date = System.currentTimeMillis();
			// Key is lat and lng each rounded to three decimals in Locale.US, so the separator is
			// '.', then ':' and the write time. E.g. 21.42251, 39.82619 gives "21.42339.826:" plus
			// the millis. Each put adds a new entry.
			String key = String.format(Locale.US, "%.03f", lat)+String.format(Locale.US, "%.03f", lng)+":";
			m.put(key+date, weatherDetail);
		}
    }

    public WeatherDetail getWeatherDetail(double lat, double lng) {
		Map<String, WeatherDetail> m = getData();
		synchronized(m){
			WeatherDetail weatherDetail = null;
			long date = System.currentTimeMillis();
			String key = String.format(Locale.US, "%.03f", lat)+String.format(Locale.US, "%.03f", lng)+":";
			// The size limit is enforced on read, and by dropping every entry once there are more
			// than 500.
			if (m.size() > MAX_CACHE_SIZE) { m.clear(); }
			String foundkey = null;
			for (String k : m.keySet()) {
				if (k.startsWith(key)) {
					// check the timestamp
					long age = date - Long.parseLong(k.substring(k.indexOf(":")+1));
					if (age > (DATA_CACHE_TIMEOUT*60*1000)) {
						foundkey = k;
					} else {
						weatherDetail = m.get(k);
					}
				}
			}
			if (foundkey != null) {
				// remove this cache since it is already expired
				m.remove(foundkey);
			}
			return weatherDetail;
		}
    }

	private void setData(Map<String, WeatherDetail> m) {
		data = m;
	}

	public Map<String, WeatherDetail> getData() {
		return data;
	}

}
