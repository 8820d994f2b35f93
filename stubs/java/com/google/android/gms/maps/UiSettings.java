/* Stand-in for Google Play services' map UiSettings: whether zoom controls show, which draws nothing here. */
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
