/*
 * Stand-in for the Google Maps Android API's GoogleMap (no registry serves it; the map is a
 * renderer). The map is a solid-colour area that writes the camera target, the zoom and each
 * marker's position as text. The whole world lies across the area: a tap turns its place into a
 * LatLng and goes to the marker listener when it falls on a marker, else to the map listener.
 */
package com.google.android.gms.maps;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMap {
    /** How near to a marker, in pixels, a tap counts as a tap on it. */
    private static final float MARKER_TOUCH_RADIUS = 24f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final TextView mapArea;
    private final Button myLocationButton;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float zoom = 2f;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;

    GoogleMap(TextView mapArea, Button myLocationButton) {
        this.mapArea = mapArea;
        this.myLocationButton = myLocationButton;
        mapArea.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onTap(event.getX(), event.getY());
            }
            return true;
        });
        myLocationButton.setOnClickListener(view -> {
            if (myLocationButtonClickListener != null) {
                // Return ignored; on the real map false centres on the user.
                myLocationButtonClickListener.onMyLocationButtonClick();
            }
        });
        show();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No permission check; the real map throws SecurityException without location permission.
        myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (update.zoom != null) {
            // Unclamped here; the real map keeps zoom within its limits.
            zoom = update.zoom;
        }
        show();
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once; the real map animates over time.
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), this::show);
        markers.add(marker);
        show();
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    private void onTap(float x, float y) {
        for (Marker marker : markers) {
            LatLng position = marker.getPosition();
            float markerX = (float) ((position.longitude + 180) / 360 * mapArea.getWidth());
            float markerY = (float) ((90 - position.latitude) / 180 * mapArea.getHeight());
            if (Math.hypot(x - markerX, y - markerY) <= MARKER_TOUCH_RADIUS) {
                // As on the real map, a listener that returns false leaves the default: the
                // camera centres on the marker.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    moveCamera(CameraUpdateFactory.newLatLng(position));
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(new LatLng(90 - 180.0 * y / mapArea.getHeight(),
                    360.0 * x / mapArea.getWidth() - 180));
        }
    }

    private void show() {
        StringBuilder text = new StringBuilder(String.format(Locale.US, "Camera: %.5f, %.5f zoom %.1f",
                cameraTarget.latitude, cameraTarget.longitude, zoom));
        for (Marker marker : markers) {
            text.append(String.format(Locale.US, "\nMarker: %.5f, %.5f",
                    marker.getPosition().latitude, marker.getPosition().longitude));
        }
        mapArea.setText(text);
    }
}
