/* Stand-in for Google Play services' maps callback: called with the fragment's map. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
