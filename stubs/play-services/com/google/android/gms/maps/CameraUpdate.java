/*
 * Stand-in for the Google Maps Android API's CameraUpdate (no registry serves it): a camera
 * target, and a zoom that is null when the update keeps the current one.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
