/* Stand-in for Google Play services' CameraUpdate: the zoom a camera move goes to. */
package com.google.android.gms.maps;

public final class CameraUpdate {
    final float zoom;

    CameraUpdate(float zoom) {
        this.zoom = zoom;
    }
}
