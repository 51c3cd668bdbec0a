/*
 * Stand-in for the Google Maps Android API's SupportMapFragment (no registry serves it): a
 * support-v4 Fragment whose view is the plain stand-in map of GoogleMap, with a My-location
 * button in its corner. The map is handed over later on the main thread, as the real one does.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        TextView mapArea = new TextView(inflater.getContext());
        mapArea.setBackgroundColor(Color.rgb(170, 211, 223));
        mapArea.setTextColor(Color.rgb(32, 33, 36));
        mapArea.setPadding(16, 16, 16, 16);
        view.addView(mapArea, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button myLocationButton = new Button(inflater.getContext());
        myLocationButton.setText("My location");
        myLocationButton.setTag("myLocation");
        myLocationButton.setVisibility(View.GONE);
        view.addView(myLocationButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        map = new GoogleMap(mapArea, myLocationButton);
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Gives null if the view is not yet created; the real fragment waits for its map.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
