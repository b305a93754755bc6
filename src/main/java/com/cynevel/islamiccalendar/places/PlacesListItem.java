package com.cynevel.islamiccalendar.places;

/**
 * One row of the places list; rows sort by distance, nearest first.
 */
public class PlacesListItem implements Comparable<PlacesListItem> {
    private String name;
    private String address;
    private String reference;
    private double numericDistance;
    private String distance;
    private String direction;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setNumericDistance(double numericDistance) {
        this.numericDistance = numericDistance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * The distance followed by HTML links to the phone, website, directions and map.
     */
    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    @Override
    public int compareTo(PlacesListItem other) {
        return Double.compare(numericDistance, other.numericDistance);
    }
}
