package com.solvero.locationprovider;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvero.locationprovider.host.MapsServerRoute;
import com.solvero.locationprovider.host.WindowsFrontend;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README), not part of the test run: plays the emulator host's part under Robolectric,
 * launches MapsActivity from its launcher intent, lets the check and the map finish, and prints
 * what the screen shows and the device's last known location. -Dcountry=CODE sets the configured
 * country (default IN); -DhostLocation=LAT,LNG makes the host one that supports GPS and knows
 * that location (default: a Windows 7 host without GPS).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String hostLocation = System.getProperty("hostLocation");
        HttpServer mapsServer = MapsServerRoute.start();
        // A host location makes the frontend a GPS host; without one it is a Windows 7 host
        // without GPS.
        try (WindowsFrontend frontend = new WindowsFrontend(hostLocation != null)) {
            if (hostLocation != null) {
                // Expects LAT,LNG; without a comma this throws ArrayIndexOutOfBoundsException, and
                // with text that is not a number NumberFormatException.
                String[] point = hostLocation.split(",");
                frontend.setHostLocation(Double.parseDouble(point[0]), Double.parseDouble(point[1]));
            }
            Device.hostProperties(frontend.address(), System.getProperty("country", "IN"), "WIN7");
            Device.installPlayServices();

            MapsActivity activity = Device.launchMaps();
            View error = activity.findViewById(R.id.errorLinearLayout);
            TextView map = Device.mapArea(activity);
            // Either outcome ends the wait: the error screen shown or a marker placed.
            Device.waitFor(() -> error.isShown() || map.getText().toString().contains("Marker"));

            System.out.println("== The screen");
            print(activity.getWindow().getDecorView());
            Location location = Device.location("passive");
            System.out.println("== The device's last known location: "
                    + (location == null ? "none" : location.getLatitude() + ", " + location.getLongitude()));
        } finally {
            // Runs even when the wait times out; by then try-with-resources has already closed the
            // frontend.
            mapsServer.stop(0);
        }
    }

    private static void print(View view) {
        // Prints only text views that are shown and not empty, walking groups depth first in child
        // order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
