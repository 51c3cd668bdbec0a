/*
 * Shared helpers that let Robolectric tests act as the emulator host or as the device. They
 * install a package, write the host's system properties through ShadowSystemProperties, and read
 * the app's SharedPreferences and the LocationManager's last known locations. They also launch
 * MapsActivity and run the main looper while background work finishes. All of this goes through
 * the Robolectric application, so values set by one helper are seen by the others within the same
 * test.
 */
package com.solvero.locationprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.function.BooleanSupplier;

/** What the tests do as the device or the emulator host would. */
final class Device {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        // Registering a package under this name makes Play services count as installed;
        // MapsActivityTest deletes it again to reach the error screen.
        playServices.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(playServices);
    }

    /** Sets the emulator's system properties that the host writes. */
    static void hostProperties(String frontendAddress, String country, String hostOs) {
        // Each call overrides all three keys, so a later call replaces every value set by an
        // earlier one.
        ShadowSystemProperties.override("bst.windowsFrontend.addr", frontendAddress);
        ShadowSystemProperties.override("bst.config.country", country);
        ShadowSystemProperties.override("bst.config.hostOS", hostOs);
    }

    static SharedPreferences prefs() {
        // The file name has to match the one the app writes, or every assertion reads an empty
        // store.
        return app().getSharedPreferences("FakeGps", Context.MODE_PRIVATE);
    }

    static Location location(String provider) {
        // Returns null when the provider has no location, which tests use to assert that nothing
        // was mocked.
        return ((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(provider);
    }

    static MapsActivity launchMaps() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup() drives create, start, resume and visible, so the returned activity is already
        // showing.
        return Robolectric.buildActivity(MapsActivity.class, launcher).setup().get();
    }

    /** The stand-in map's text area, beside its My-location button. */
    static TextView mapArea(MapsActivity activity) {
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // The text area is taken as the first child of the parent of the view tagged myLocation,
        // so the two views must share that parent.
        return (TextView) ((ViewGroup) fragment.getView().findViewWithTag("myLocation").getParent()).getChildAt(0);
    }

    /** The location that both mocked providers give. */
    static void assertDeviceAt(double latitude, double longitude, double delta) {
        for (String provider : new String[] {"gps", "network"}) {
            // Both providers are read, so a mock set on only one of them fails here.
            assertEquals(latitude, location(provider).getLatitude(), delta);
            assertEquals(longitude, location(provider).getLongitude(), delta);
        }
    }

    static void assertStored(int mode, double latitude, double longitude, double delta) {
        // The defaults of -1 and 0 make a missing key fail the check, unless the expected value
        // equals that default.
        assertEquals(mode, prefs().getInt("location", -1));
        assertEquals(latitude, prefs().getFloat("latitude", 0), delta);
        assertEquals(longitude, prefs().getFloat("longitude", 0), delta);
    }

    /** Runs the main looper while background work (AsyncTasks, threads) goes on, until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after ten seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling first runs any posted callbacks, such as an AsyncTask's onPostExecute, before
            // the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The pause lets background threads make progress between idles instead of spinning.
            Thread.sleep(10);
        }
    }
}
