/* Stand-in for Google Play services' Polygon: an area drawn on the map. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<LatLng> points;
    private final int strokeColor;
    private final int fillColor;

    public Polygon(List<LatLng> points, int strokeColor, int fillColor) {
        this.points = new ArrayList<>(points);
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
