/*
 * Stand-in for the Google Maps Android API's Marker (no registry serves it): a position that
 * the map it belongs to shows again whenever it moves.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final Runnable onMoved;

    public Marker(LatLng position, Runnable onMoved) {
        this.position = position;
        this.onMoved = onMoved;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onMoved.run();
    }
}
