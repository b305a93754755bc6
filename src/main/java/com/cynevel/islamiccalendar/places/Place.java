/*
 * Serializable value object for one place, with public fields that the parsers fill directly and
 * coordinates held in a nested Geometry and Location. Both nested classes are Serializable too,
 * which Java serialization needs in order to write a whole Place.
 */
package com.cynevel.islamiccalendar.places;

import java.io.Serializable;

public class Place implements Serializable{
    static public class Location implements Serializable {
        public double lat;
        public double lng;
    }

    static public class Geometry implements Serializable {
        public Location location;
    }

    public Geometry geometry;
    public String icon;
    public String id;
    public String name;
    public String place_id;
    public String reference;
    public String vicinity;
    public String formatted_address;
    public String formatted_phone_number;
    public String website;
    public String url;

    @Override
    public String toString() {
        // Fields that were never set print as "null".
        return name + " - " + id + " - " + reference;
    }
}
