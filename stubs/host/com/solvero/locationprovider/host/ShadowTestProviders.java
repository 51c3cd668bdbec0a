/*
 * Stand-in for the device's location service test providers. Robolectric's LocationManager
 * accepts setTestProviderEnabled and setTestProviderLocation and does nothing with them; on a
 * device they enable the provider and deliver the location, so that getLastKnownLocation for
 * that provider and for "passive" returns it. This shadow does that.
 */
package com.solvero.locationprovider.host;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowTestProviders extends ShadowLocationManager {

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        // Unlike a device, works without a prior addTestProvider.
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        simulateLocation(provider, location);
    }
}
