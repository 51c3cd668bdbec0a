/*
 * Reads the "FakeGps" preferences written by EnterLocation and installs mock network and GPS
 * providers at the stored point, or at fixed defaults when nothing is stored. It then starts
 * GpsService unless the stored mode is MOCK_LOCATION. The mocking step runs for every mode, before
 * the service is started.
 */
package com.solvero.locationprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

public class GpsServiceStartReceiver extends BroadcastReceiver{

	private final String TAG = "GpsServiceReceiver";

	public LocationManager locationManager = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences mPrefs = context.getSharedPreferences("FakeGps", Context.MODE_PRIVATE); 
		// A missing key yields FIRST_TIME, meaning EnterLocation has never saved a mock point.
		int mocklocation = mPrefs.getInt("location", Constants.FIRST_TIME);

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if(locationManager != null){
			// The float stored for a key is widened to double. The literals are used only when the
			// key is absent.
			Log.i(TAG, "Last Latitude : " + (double)mPrefs.getFloat("latitude", 43.29943f));
			Log.i(TAG, "Last Longitude : " + (double)mPrefs.getFloat("longitude", -74.21793f));

			// The mock methods use the locationManager field, so they are called only inside this
			// non-null branch.
			mockNetworkLocationProvider((double)mPrefs.getFloat("latitude", 43.29943f), (double)mPrefs.getFloat("longitude", -74.21793f));
			mockGpsLocationProvider((double)mPrefs.getFloat("latitude", 43.29943f), (double)mPrefs.getFloat("longitude", -74.21793f));
		}else{
			Log.e(TAG, "location manager is null. Unable to set last location after reboot.");
		}

		// FIRST_TIME and TRUE_LOCATION both start GpsService. MOCK_LOCATION or any other stored
		// value leaves the service stopped, so the mocked point is the only source.
		if(mocklocation == Constants.FIRST_TIME){
			// no mode stored yet
			Intent mIntent = new Intent(context, GpsService.class);
			context.startService(mIntent);
		}else if(mocklocation == Constants.TRUE_LOCATION){
			// start service
			Intent mIntent = new Intent(context, GpsService.class);
			context.startService(mIntent);
		}
	}

	/**
	 * Matches EnterLocation's version step for step, but uses the field set in onReceive, so it
	 * must not be called before onReceive has assigned a non-null manager.
	 */
	public void mockNetworkLocationProvider(Double latitude, Double longitude){
		if(locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null){
			locationManager.removeTestProvider(LocationManager.NETWORK_PROVIDER);
		}
		locationManager.addTestProvider(LocationManager.NETWORK_PROVIDER, true, false, false, false, true, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
		locationManager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
				location.setLatitude(latitude);
				location.setLongitude(longitude);
				location.setAltitude(Constants.ALTITUDE);
				location.setAccuracy(1.0f);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		locationManager.setTestProviderLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	public void mockGpsLocationProvider(Double latitude, Double longitude){
		if(locationManager.getProvider(LocationManager.GPS_PROVIDER) != null){
			locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
		}
		locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, true, false, false, true, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
		locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
				location.setLatitude(latitude);
				location.setLongitude(longitude);
				location.setAltitude(Constants.ALTITUDE);
				location.setAccuracy(1.0f);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
	}
}
