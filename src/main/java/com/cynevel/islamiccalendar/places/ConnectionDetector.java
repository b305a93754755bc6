package com.cynevel.islamiccalendar.places;

/**
 * PlacesFragment keeps a field of this type; nothing calls it.
 */
public class ConnectionDetector {
}
