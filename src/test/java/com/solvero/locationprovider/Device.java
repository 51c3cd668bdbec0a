package com.solvero.locationprovider;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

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
        playServices.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(playServices);
    }

    /** Sets the emulator's system properties that the host writes. */
    static void hostProperties(String frontendAddress, String country, String hostOs) {
        ShadowSystemProperties.override("bst.windowsFrontend.addr", frontendAddress);
        ShadowSystemProperties.override("bst.config.country", country);
        ShadowSystemProperties.override("bst.config.hostOS", hostOs);
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("FakeGps", Context.MODE_PRIVATE);
    }

    static Location location(String provider) {
        return ((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(provider);
    }

    /** Runs the main looper while background work (AsyncTasks, threads) goes on, until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }
}
