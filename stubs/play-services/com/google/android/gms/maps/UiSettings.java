/*
 * Stand-in for the Google Maps Android API's UiSettings (no registry serves it). The plain
 * stand-in map has no zoom controls and no rotation, so these settings change nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
