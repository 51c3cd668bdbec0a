/*
 * Lets the user type a latitude and longitude, checks them, and on success installs test network
 * and GPS providers that report that fixed point. Before mocking, it stops GpsService. Afterwards
 * it saves the mock mode and the coordinates in the "FakeGps" preferences, which
 * GpsServiceStartReceiver reads back. Then it leaves the screen. Empty, unparseable or
 * out-of-range input shows an error text and clears both fields instead.
 */
package com.solvero.locationprovider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EnterLocation extends Activity {

	/**
	 * Holds the trimmed latitude text as entered and is static, so it is shared by all instances.
	 * It is assigned before the range checks, so out-of-range values also end up here.
	 */
	static String LATITUDE = null;
	static String LONGITUDE = null;

	Button submitButton = null;
	LocationManager locationManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_location);

		// Both mock methods use this manager, so they rely on onCreate having run first.
		this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		this.submitButton = (Button)findViewById(R.id.button_submit);
		// If the layout has no such button, no listener is attached and the screen cannot submit.
		if (submitButton != null){
			submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText editTextLatitude = (EditText)  findViewById(R.id.edit_text_latitude);
					EditText editTextLongitude = (EditText) findViewById(R.id.edit_text_longitude);
					TextView textViewErrorMsg = (TextView) findViewById(R.id.text_view_error_msg);

					// Trimming lets input such as " 12.5 " parse, and it makes an all-space field
					// count as empty.
					String stringLatitude = editTextLatitude.getText().toString().trim();
					String stringLongitude = editTextLongitude.getText().toString().trim();

					// Both fields must be non-empty. Otherwise the else branch shows the
					// missing-value message.
					if(stringLatitude != null && stringLongitude != null && !stringLatitude.isEmpty() && !stringLongitude.isEmpty()){
						try{

							// Text such as "abc" throws NumberFormatException, which is caught
							// below. "NaN" and "Infinity" parse fine and are then rejected by the
							// range checks.
							double doubleLatitude = Double.parseDouble(stringLatitude);
							double doubleLongitude = Double.parseDouble(stringLongitude);

							LATITUDE = stringLatitude;
							LONGITUDE = stringLongitude;


							// negated range checks so that NaN is rejected as well
							if(!(doubleLatitude <= 90.0 && doubleLatitude >= -90.0)){
								// For example, 95.0 fails the latitude check, so this error shows
								// and both fields are cleared.
								textViewErrorMsg.setText(getString(R.string.error_invalid_latitude));
								editTextLatitude.setText("");
								editTextLongitude.setText("");	
							}else if(!(doubleLongitude <= 180.0 && doubleLongitude >= -180.0)){
								// Longitude is checked only after latitude passes. For example,
								// (45, -181) lands here.
								textViewErrorMsg.setText(getString(R.string.error_invalid_longitude));
								editTextLatitude.setText("");
								editTextLongitude.setText("");		
							}else{
								// GpsService's onDestroy interrupts its provider thread and resets
								// its running flag, so the service's own work stops before the
								// fixed point is installed.
								stopService(new Intent(getApplicationContext(), GpsService.class));
								mockNetworkLocationProvider(doubleLatitude, doubleLongitude);
								mockGpsLocationProvider(doubleLatitude, doubleLongitude);

								// The file name and keys must match what GpsServiceStartReceiver
								// reads. Coordinates are narrowed to float, which keeps only about
								// seven significant digits.
								SharedPreferences mPrefs = getSharedPreferences("FakeGps", MODE_PRIVATE); 
								SharedPreferences.Editor editor = mPrefs.edit();
								// The receiver starts GpsService only for FIRST_TIME or
								// TRUE_LOCATION, so storing this mode keeps the service off after
								// a broadcast.
								editor.putInt("location", Constants.MOCK_LOCATION);
								editor.putFloat("latitude", (float)doubleLatitude);
								editor.putFloat("longitude", (float)doubleLongitude);
								// commit writes synchronously, so the values are stored before the
								// activity closes.
								editor.commit();

								editTextLatitude.setText("");
								editTextLongitude.setText("");
								textViewErrorMsg.setText("");
								onBackPressed();
							}

						}catch(NumberFormatException exc){

							textViewErrorMsg.setText(getString(R.string.error_invalid_format));
							editTextLatitude.setText("");
							editTextLongitude.setText("");

						}
					}else{
						textViewErrorMsg.setText(getString(R.string.latitude_or_longitude_null));
						editTextLatitude.setText("");
						editTextLongitude.setText("");
					}
				}
			});
		}
	}

	/**
	 * Any existing network provider is removed first, because adding a test provider under a name
	 * that is already registered fails. The provider is then enabled and given the point. These
	 * test-provider calls throw SecurityException when the app is not allowed to mock locations.
	 */
	public void mockNetworkLocationProvider(Double latitude, Double longitude){
		if(locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null){
			locationManager.removeTestProvider(LocationManager.NETWORK_PROVIDER);
		}
		// The flags, in order, are requiresNetwork=true, requiresSatellite=false,
		// requiresCell=false, hasMonetaryCost=false, supportsAltitude=true, supportsSpeed=false
		// and supportsBearing=false, followed by low power and fine accuracy.
		locationManager.addTestProvider(LocationManager.NETWORK_PROVIDER, true, false, false, false, true, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
		locationManager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
				location.setLatitude(latitude);
				location.setLongitude(longitude);
				location.setAltitude(Constants.ALTITUDE);
				location.setAccuracy(1.0f);
		// A wall-clock time and an elapsed-realtime stamp make the Location complete, and
		// setTestProviderLocation rejects incomplete locations.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		locationManager.setTestProviderLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	/**
	 * Does the same as the network version but for GPS. Here the flags set requiresSatellite
	 * instead of requiresNetwork.
	 */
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_enter_location, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
