package com.cynevel.islamiccalendar.places;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of {@link PlacesList} results keyed by string.
 * Lazily created singleton; instance creation is synchronized.
 */
public class PlacesDataCache {
    private static PlacesDataCache instance;
    private Map<String, PlacesList> data;

    private PlacesDataCache(){}

    /**
     * Only creation is synchronized. The returned HashMap is not, so concurrent writes need
     * outside locking.
     */
    public static synchronized PlacesDataCache getInstance(){
        if(instance == null){
            // Initialize only when needed. Lazy instantiation.
            instance = new PlacesDataCache();
            instance.setData(new HashMap<String, PlacesList>());
        }

        return instance;
    }

    public Map<String, PlacesList> getPlacesDataCache() {
        return this.data;
    }

    /**
     * Replaces the whole map, so references to the old map held elsewhere go stale.
     */
    public void setData(Map<String, PlacesList> data) {
        this.data = data;
    }
}
