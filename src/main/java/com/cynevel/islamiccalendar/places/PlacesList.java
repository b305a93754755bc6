package com.cynevel.islamiccalendar.places;

import java.io.Serializable;
import java.util.List;

/**
 * A places search answer: its status and the places found.
 */
public class PlacesList implements Serializable {
    public String status;
    public List<Place> results;
}
