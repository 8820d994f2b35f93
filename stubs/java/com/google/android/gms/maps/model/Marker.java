/*
 * Stand-in for Google Play services' Marker: keeps its position, title, icon, visibility and
 * whether its info window shows; remove() takes it off its map.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Holds marker state in fields without drawing; setDraggable ignores its argument, unlike Play
 * services, where it lets users drag the marker.
 */
public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private boolean visible = true;
    private boolean infoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setDraggable(boolean draggable) {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        map.removeMarker(this);
    }
}
