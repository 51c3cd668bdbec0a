/* Stand-in for the Google Maps Android API's OnMapReadyCallback (no registry serves it). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
