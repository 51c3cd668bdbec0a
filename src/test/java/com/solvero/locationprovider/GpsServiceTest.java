/*
 * Runs GpsService against a local WindowsFrontend, writing its address, the country and the host
 * OS into system properties before each start. In mode 0 with a GPS-capable host, the service
 * polls the host on a BstLocationProvider.BstWindowsQueryTask thread, then mocks and stores the
 * answer. With a host without GPS, it sets the configured country's capital, or New York for an
 * unknown code, and stops itself. With mode 1 stored, it mocks nothing. The static serviceRunning
 * flag is reset before each test, and the frontend is closed after.
 */
package com.solvero.locationprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solvero.locationprovider.host.WindowsFrontend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {
    /**
     * Every test assigns this, since tearDown closes it without a null check.
     */
    private WindowsFrontend frontend;

    @Before
    public void setUp() {
        // The flag is static, so a value left by another test would otherwise leak into this one.
        GpsService.serviceRunning = false;
    }

    @After
    public void tearDown() {
        frontend.close();
    }

    private ServiceController<GpsService> start(String country) {
        Device.hostProperties(frontend.address(), country, "WIN7");
        // Runs create() and then startCommand with flags 0 and startId 1; that startId is what
        // getStopSelfId is later compared against.
        return Robolectric.buildService(GpsService.class, new Intent(Device.app(), GpsService.class)).create().startCommand(0, 1);
    }

    /** The state of the thread that polls the host, or null when none runs. */
    private static Thread.State polling() {
        // Finds the polling thread among all live threads by its type; once the thread has ended
        // it no longer appears, giving null.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof BstLocationProvider.BstWindowsQueryTask)
                .map(Thread::getState).findFirst().orElse(null);
    }

    private static void assertDeviceAndStoredAt(double latitude, double longitude) {
        Device.assertDeviceAt(latitude, longitude, 1e-9);
        assertEquals(latitude, Device.prefs().getFloat("latitude", 0), 1e-5);
        assertEquals(longitude, Device.prefs().getFloat("longitude", 0), 1e-5);
    }

    @Test
    public void gpsHostInMode0IsPolledAndItsLocationMockedAndStored() throws Exception {
        frontend = new WindowsFrontend(true);
        // The host location is set before the service starts, so the first poll already returns
        // it.
        frontend.setHostLocation(12.5, 77.6);
        ServiceController<GpsService> service = start("IN");

        // Stored, and asleep until the next poll.
        Device.waitFor(() -> Device.prefs().getFloat("latitude", 0) == 12.5f && polling() == Thread.State.TIMED_WAITING);
        // 12.5 is exact as a float, so the wait above can compare the stored value with ==; 77.6
        // is not exact, which is why the stored values are checked with a 1e-5 tolerance.
        assertDeviceAndStoredAt(12.5, 77.6);
        service.destroy();
        // Destroying the service ends the polling thread; waiting for that keeps the thread from
        // running into the next test.
        Device.waitFor(() -> polling() == null);
    }

    @Test
    public void falseFromTheHostOrAMalformedAddressEndsThePollingAndTheService() throws Exception {
        frontend = new WindowsFrontend(true);
        // With no host location set, one coordinate request ends the thread: nothing is mocked and
        // the running flag drops.
        start("IN");

        Device.waitFor(() -> frontend.coordinateRequests() == 1 && polling() == null);
        assertNull(Device.location("gps"));
        assertFalse(GpsService.isServiceRunning());

        // A port that is not a number makes the address unparseable; the service must then call
        // stopSelf with its startId of 1.
        Device.hostProperties("127.0.0.1:x", "IN", "WIN7");
        ServiceController<GpsService> malformed = Robolectric.buildService(GpsService.class, new Intent(Device.app(), GpsService.class)).create().startCommand(0, 1);
        Device.waitFor(() -> shadowOf(malformed.get()).getStopSelfId() == 1 && !GpsService.isServiceRunning());
    }

    @Test
    public void hostWithoutGpsSetsTheCountrysCapitalOrNewYorkAndStops() throws Exception {
        // With false the frontend reports no GPS support, so the service sets the capital of the
        // configured country without starting a polling thread.
        frontend = new WindowsFrontend(false);
        ServiceController<GpsService> service = start("FR");
        Device.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // For FR the expected point is 48.867, 2.333.
        assertDeviceAndStoredAt(48.867, 2.333);
        assertNull(polling());
        service.destroy();

        ServiceController<GpsService> unknownCountry = start("XX");
        Device.waitFor(() -> shadowOf(unknownCountry.get()).isStoppedBySelf());
        // An unknown code falls back to the New York constants.
        assertDeviceAndStoredAt(Constants.NEW_YORK_LATITUDE, Constants.NEW_YORK_LONGITUDE);
    }

    @Test
    public void mode1MocksNothing() throws Exception {
        // commit() writes synchronously, so the mode is in place before the service reads it.
        Device.prefs().edit().putInt("location", 1).commit();
        frontend = new WindowsFrontend(false);
        ServiceController<GpsService> service = start("FR");

        Device.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertNull(Device.location("gps"));
        // Nothing was mocked or stored, not even the latitude key.
        assertFalse(Device.prefs().contains("latitude"));
    }
}
