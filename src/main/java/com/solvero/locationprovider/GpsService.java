/*
 * An IntentService that, on its first handled intent, creates a BstLocationProvider bound to this
 * service and starts its query task. The static serviceRunning flag, readable through
 * isServiceRunning, blocks a second start while it is set. onDestroy interrupts the provider's
 * thread and clears the flag.
 */
package com.solvero.locationprovider;

import android.app.IntentService;
import android.content.Intent;
import android.location.LocationManager;

public class GpsService extends IntentService{
	public final String TAG = "GpsService";
	private BstLocationProvider bstLocationProvider = null;
	public static boolean serviceRunning = false;

	public LocationManager locationManager = null;

	public GpsService() {
		super("GpsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or an already-running provider is ignored.
		if(intent != null && !serviceRunning){
			serviceRunning = true;

			bstLocationProvider = new BstLocationProvider(this);
			bstLocationProvider.startQueryTask();
		}
	}

	public static boolean isServiceRunning(){
		return serviceRunning;
	}

	@Override
	public void onDestroy(){
		if(bstLocationProvider != null){
			bstLocationProvider.interruptThread();
		}
		serviceRunning = false;
		super.onDestroy();
	}
}
