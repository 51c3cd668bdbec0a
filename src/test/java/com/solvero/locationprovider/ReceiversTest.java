/*
 * Sends broadcasts to the app and runs the main looper, so its receivers handle them before the
 * assertions. Boot completion mocks the stored point on both providers and starts GpsService
 * unless mode 1 is stored. The location-provider action opens MapsActivity in a new task, while an
 * explicit intent with no action starts nothing.
 */
package com.solvero.locationprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private static void deliver(Intent intent) {
        Device.app().sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootMocksTheStoredPointAndStartsGpsServiceUnlessModeIs1() {
        ShadowApplication app = shadowOf(Device.app());
        // A mode of -1 leaves the key unset, while 0 and 1 store it; latitude 10 + mode tells the
        // rounds apart as 9, 10 and 11.
        for (int mode : new int[] {-1, 0, 1}) {
            if (mode >= 0) {
                Device.prefs().edit().putInt("location", mode).commit();
            }
            Device.prefs().edit().putFloat("latitude", 10f + mode).putFloat("longitude", 20f).commit();
            // Forgets services started in earlier rounds, so getNextStartedService sees only this
            // boot.
            app.clearStartedServices();

            deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertEquals(10f + mode, Device.location("gps").getLatitude(), 1e-9);
            assertEquals(10f + mode, Device.location("network").getLatitude(), 1e-9);
            assertEquals(20f, Device.location("network").getLongitude(), 1e-9);
            Intent started = app.getNextStartedService();
            if (mode == 1) {
                // In mode 1 the point is still mocked, but GpsService is not started.
                assertNull(started);
            } else {
                assertEquals(GpsService.class.getName(), started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void locationProviderIntentOpensMapsActivityAndOneWithoutActionIsIgnored() {
        // An explicit intent with no action reaches the receiver but starts no activity.
        deliver(new Intent(Device.app(), BstLocationProviderReceiver.class));
        assertNull(shadowOf(Device.app()).getNextStartedActivity());

        deliver(new Intent("com.solvero.locationprovider.BST_LOCATION_PROVIDER_INTENT"));
        Intent started = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), started.getComponent().getClassName());
        // An activity started from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
