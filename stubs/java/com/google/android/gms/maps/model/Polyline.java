/* Stand-in for Google Play services' Polyline: a line drawn on the map. */
package com.google.android.gms.maps.model;

public final class Polyline {
}
