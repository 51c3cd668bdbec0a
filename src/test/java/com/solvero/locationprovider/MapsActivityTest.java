/*
 * Exercises MapsActivity end to end under Robolectric. The maps server is reachable or not through
 * MapsServerRoute, and a WindowsFrontend does or does not support GPS. Each test sets up the host,
 * launches the activity from its launcher intent, and waits until either the map area shows a
 * Marker line or the error layout becomes visible. From there it taps the map or clicks buttons,
 * then asserts the mocked locations, the stored mode and coordinates, button visibility, and the
 * services started or stopped. A tap's screen position maps linearly to longitude and latitude
 * across the map area.
 */
package com.solvero.locationprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solvero.locationprovider.host.MapsServerRoute;
import com.solvero.locationprovider.host.WindowsFrontend;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    /**
     * Started only by tests whose maps server is reachable; it stays null otherwise, so tearDown
     * checks before stopping it.
     */
    private HttpServer mapsServer;
    /**
     * Some tests replace this frontend or set it to null when the host should stop answering, so
     * tearDown checks before closing it.
     */
    private WindowsFrontend frontend;

    @Before
    public void setUp() {
        // Reset so that the static flag carries no running state over from an earlier test.
        GpsService.serviceRunning = false;
        // Every test begins with Play services present; the error-screen test removes the package
        // again.
        Device.installPlayServices();
    }

    @After
    public void tearDown() {
        // Clearing the address setting makes later https requests to the maps host fail, as if no
        // server were there.
        System.clearProperty(MapsServerRoute.ADDRESS_SETTING);
        if (mapsServer != null) {
            // Stopping with no delay frees the port at once.
            mapsServer.stop(0);
        }
        if (frontend != null) {
            frontend.close();
        }
    }

    /** The emulator host: maps server reachable or not, a frontend that answers gpsSupported. */
    private void host(boolean mapsReachable, boolean gpsSupported, String hostOs) throws Exception {
        if (mapsReachable) {
            // start() also writes the server's port into the system property that routes maps
            // requests.
            mapsServer = MapsServerRoute.start();
        }
        frontend = new WindowsFrontend(gpsSupported);
        // The country is always IN here; only the frontend address and the host OS vary.
        Device.hostProperties(frontend.address(), "IN", hostOs);
    }

    private static TextView mapArea(MapsActivity activity) throws Exception {
        TextView area = Device.mapArea(activity);
        // The map counts as ready once its text mentions a Marker, which appears only after
        // asynchronous work.
        Device.waitFor(() -> area.getText().toString().contains("Marker"));
        return area;
    }

    private static TextView errorScreen(MapsActivity activity) throws Exception {
        // Waits until the error layout is visible, whatever the cause, then returns the view
        // holding its message.
        Device.waitFor(() -> activity.findViewById(R.id.errorLinearLayout).getVisibility() == View.VISIBLE);
        return activity.findViewById(R.id.textView);
    }

    /** Taps the stand-in map where the given point lies, off by dx pixels. */
    private static void tap(TextView area, double latitude, double longitude, float dx) {
        // Longitude spans -180 to 180 across the width: on a 360-pixel-wide area, longitude 40
        // gives x = (40 + 180) / 360 * 360 = 220, and dx is then added.
        float x = (float) ((longitude + 180) / 360 * area.getWidth()) + dx;
        // Latitude runs from 90 at the top to -90 at the bottom: latitude -20 on a 180-pixel-high
        // area gives y = (90 + 20) / 180 * 180 = 110.
        float y = (float) ((90 - latitude) / 180 * area.getHeight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap.
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void windows7HostInMode0StartsOnTheCountrysCapital() throws Exception {
        // Maps server up, no GPS, Windows 7: the marker is expected on the capital of IN.
        host(true, false, "WIN7");
        MapsActivity activity = Device.launchMaps();

        // The marker text uses five decimals; the check then covers the mocked location, mode 0,
        // and a hidden revert button.
        assertTrue(mapArea(activity).getText().toString().contains("Marker: 28.60000, 77.20000"));
        Device.assertDeviceAt(28.6, 77.2, 1e-9);
        assertEquals(0, Device.prefs().getInt("location", -1));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonRevert).getVisibility());
    }

    @Test
    public void gpsHostOrMacStartsOnTheLastKnownOrStoredPointWithRevertShown() throws Exception {
        host(true, true, "WIN10");
        // With a GPS host, the stored point 10, 20 is where the marker starts, and no location is
        // mocked.
        Device.prefs().edit().putFloat("latitude", 10f).putFloat("longitude", 20f).commit();
        MapsActivity activity = Device.launchMaps();
        assertTrue(mapArea(activity).getText().toString().contains("Marker: 10.00000, 20.00000"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonRevert).getVisibility());
        assertNull(Device.location("gps"));

        // The second launch uses a MAC host without GPS plus a last known network location, and
        // that location wins over the stored 10, 20.
        frontend.close();
        frontend = new WindowsFrontend(false);
        Device.hostProperties(frontend.address(), "IN", "MAC");
        Location known = new Location("network");
        known.setLatitude(-33.9);
        known.setLongitude(18.4);
        // simulateLocation makes the shadow LocationManager report this point as the last known
        // network location.
        shadowOf((LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(known);
        activity = Device.launchMaps();
        assertTrue(mapArea(activity).getText().toString().contains("Marker: -33.90000, 18.40000"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonRevert).getVisibility());
    }

    @Test
    public void withoutPlayServicesTheErrorScreenShowsItsMessageAndAPoint() throws Exception {
        // Removing the package installed in setUp leads to the Play-services error.
        shadowOf(Device.app().getPackageManager()).deletePackage("com.google.android.gms");
        MapsActivity activity = Device.launchMaps();

        assertEquals(activity.getString(R.string.error_google_play_services_not_installed), errorScreen(activity).getText().toString());
        // Nothing was stored before launch, so these digits come from the app itself rather than
        // from preferences; mode 0 is stored all the same.
        assertTrue(((TextView) activity.findViewById(R.id.textlat)).getText().toString().contains("43.29"));
        assertTrue(((TextView) activity.findViewById(R.id.textlang)).getText().toString().contains("-74.21"));
        assertEquals(0, Device.prefs().getInt("location", -1));
    }

    @Test
    public void unreachableMapsServerShowsTheErrorScreenAndRetryReachesTheMap() throws Exception {
        // With no maps server, the reachability request fails as on an offline device.
        host(false, false, "WIN7");
        Device.prefs().edit().putFloat("latitude", 12f).putFloat("longitude", 34f).commit();
        MapsActivity activity = Device.launchMaps();

        assertEquals(activity.getString(R.string.error_google_map_not_reachable), errorScreen(activity).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.textlat)).getText().toString().contains("12.0"));
        // Even on the error screen, the stored point 12, 34 is mocked on both providers.
        Device.assertDeviceAt(12, 34, 1e-9);

        // Starting the server now points the route at it, so the retry's request succeeds.
        mapsServer = MapsServerRoute.start();
        activity.findViewById(R.id.buttonRetry).performClick();
        assertTrue(mapArea(activity).getText().toString().contains("Marker"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapLinearLayout).getVisibility());
        // The error layout is made invisible rather than gone.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.errorLinearLayout).getVisibility());
    }

    @Test
    public void tapOnTheMapMovesTheMarkerThereAndMocksAndStoresIt() throws Exception {
        host(true, false, "WIN7");
        MapsActivity activity = Device.launchMaps();
        TextView map = mapArea(activity);

        tap(map, -20, 40, 0);
        // One pixel of width is the tolerance: on a 360-pixel area that is one degree, which the
        // pattern also allows through 19|20 and 39|40.
        double degreesPerPixel = 360.0 / map.getWidth();
        assertTrue(map.getText().toString().matches("(?s).*Marker: -(19|20)\\.\\d+, (39|40)\\.\\d+.*"));
        Device.assertDeviceAt(-20, 40, degreesPerPixel);
        Device.assertStored(1, -20, 40, degreesPerPixel);
        // A map tap stores mode 1 and stops GpsService.
        assertEquals(GpsService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void tapOnTheMarkerMocksAndStoresItsPosition() throws Exception {
        host(true, true, "WIN10");
        Device.prefs().edit().putFloat("latitude", 10f).putFloat("longitude", 20f).commit();
        MapsActivity activity = Device.launchMaps();

        // A 5-pixel offset still hits the marker, and the marker's exact position 10, 20 is mocked
        // rather than the tapped point.
        tap(mapArea(activity), 10, 20, 5);
        Device.assertDeviceAt(10, 20, 1e-9);
        Device.assertStored(1, 10, 20, 1e-9);
        assertEquals(GpsService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void myLocationButtonPutsTheCameraOnTheMarkerAtZoom11() throws Exception {
        host(true, false, "WIN7");
        MapsActivity activity = Device.launchMaps();
        TextView map = mapArea(activity);

        ((View) map.getParent()).findViewWithTag("myLocation").performClick();
        // After the My-location click, the area's text begins with the camera at the marker and
        // zoom 11.
        assertTrue(map.getText().toString().startsWith("Camera: 28.60000, 77.20000 zoom 11.0"));
    }

    @Test
    public void revertStoresTheHostsCoordinatesInMode0AndStartsGpsService() throws Exception {
        host(true, true, "WIN10");
        // The host's coordinates differ from the stored 10, 20, so the revert's effect can be
        // seen.
        frontend.setHostLocation(51.5, -0.12);
        Device.prefs().edit().putInt("location", 1).putFloat("latitude", 10f).putFloat("longitude", 20f).commit();
        MapsActivity activity = Device.launchMaps();
        TextView map = mapArea(activity);

        activity.findViewById(R.id.buttonRevert).performClick();
        // Revert works in the background; the mode switching back to 0 marks its end.
        Device.waitFor(() -> Device.prefs().getInt("location", -1) == 0);
        Device.assertStored(0, 51.5, -0.12, 1e-5);
        assertTrue(map.getText().toString().contains("Marker: 51.50000, -0.12000"));
        // Revert starts GpsService rather than stopping it.
        assertEquals(GpsService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void revertWithoutTheHostsCoordinatesKeepsTheStoredPoint() throws Exception {
        host(true, true, "WIN10");
        Device.prefs().edit().putInt("location", 1).putFloat("latitude", 10f).putFloat("longitude", 20f).commit();
        MapsActivity activity = Device.launchMaps();
        TextView map = mapArea(activity);

        // The host answers false, then not at all.
        for (boolean hostAnswers : new boolean[] {true, false}) {
            // In the second round the frontend is closed and set to null so tearDown skips it,
            // leaving no host to answer.
            if (!hostAnswers) {
                frontend.close();
                frontend = null;
            }
            activity.findViewById(R.id.buttonRevert).performClick();
            // Runs after the revert's task on the same serial executor.
            AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The task does nothing, so its finishing only marks a point in the executor's
                    // queue.
                    return null;
                }
            }.execute();
            // Once this empty task has finished, the revert task queued before it has finished
            // too, so the unchanged values can be asserted without a wait of their own.
            Device.waitFor(() -> after.getStatus() == AsyncTask.Status.FINISHED);
            // Neither a false answer nor no answer changes the mode, the stored point or the
            // marker.
            Device.assertStored(1, 10, 20, 1e-5);
            assertTrue(map.getText().toString().contains("Marker: 10.00000, 20.00000"));
        }
    }

    @Test
    public void manualOpensEnterLocation() throws Exception {
        MapsActivity activity = Device.launchMaps();
        // No host was set up in this test; the error screen is awaited before pressing Manual.
        errorScreen(activity);

        activity.findViewById(R.id.buttonManual).performClick();
        // Manual starts EnterLocation; the shadow records the intent without launching the
        // activity.
        assertEquals(EnterLocation.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
