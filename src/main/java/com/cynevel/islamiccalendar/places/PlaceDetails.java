package com.cynevel.islamiccalendar.places;

import java.io.Serializable;

/**
 * A place details answer: its status and the place.
 */
public class PlaceDetails implements Serializable {
    public String status;
    public Place result;
}
