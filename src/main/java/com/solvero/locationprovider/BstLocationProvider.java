/*
 * Feeds coordinates into Android's test location providers for both the network and GPS providers,
 * when the stored location mode is TRUE_LOCATION. startQueryTask first asks the frontend named by
 * a system property whether GPS is supported. A positive or failed reply starts a
 * BstWindowsQueryTask thread that polls the frontend for coordinates until
 * GpsService.serviceRunning is cleared or the thread is interrupted. A negative reply makes it
 * look up the configured country's row in the bundled database, mock both providers once and stop
 * the service. The coordinates applied on either path are also saved as floats in the PREF_NAME
 * preferences.
 */
package com.solvero.locationprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
  * This class provides functionality for  setting mock locations as house keys 
  * come from windows frontend.
  * After getting http responses containing location information, 
  * it collects it and set that as mock location object in location manager.
  *
  */
public class BstLocationProvider {
	/**
	 * The same object as callingContext; used for preferences, system services and stopSelf.
	 */
	private GpsService gpsServiceContext = null;
	/**
	 * Read by the inner query thread to reach system services and system properties.
	 */
	private Context callingContext = null;
	
	private final String TAG = "BstLocationProvider";
	boolean DEBUG = false;
	
	
	/**
	 * Created in the frontend path even when polling is not started, so interruptThread still
	 * clears GpsService.serviceRunning.
	 */
	private BstWindowsQueryTask bstWindowsQueryTask = null;
	public DataBaseHelper dataBaseHelper = null;
	/**
	 * Stays null when opening fails, in which case queryCapital returns null and the fallback
	 * coordinates are used.
	 */
	public SQLiteDatabase db = null;
	public LocationManager locationManager = null;

	
	public BstLocationProvider(GpsService gpsServiceContext) {
		this.callingContext = gpsServiceContext;
		this.gpsServiceContext = gpsServiceContext;
 	
		locationManager = (LocationManager)this.gpsServiceContext.getSystemService(Context.LOCATION_SERVICE);
		// One retry is made before giving up with a log message.
		if(locationManager == null) {
			Log.d(TAG, "Location Manager is null. Trying again to get Location Manager...");
			locationManager = (LocationManager)this.gpsServiceContext.getSystemService(Context.LOCATION_SERVICE);
			if(locationManager == null) {
				Log.d(TAG, "Location Manager is null.");
			}
		}
	}

	
	public void startQueryTask() {
		SharedPreferences preferences = this.gpsServiceContext.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
		// Defaults to TRUE_LOCATION, so a device with no stored choice gets real coordinates; any
		// other value leaves the providers untouched.
		int locationMode = preferences.getInt(Constants.LOCATION, Constants.TRUE_LOCATION);
		
		// Makes a blocking HTTP request on the calling thread, waiting up to TIME_OUT ms to
		// connect and again to read, before a path is chosen.
		if(isWindowsVersionAbove7()) {
			bstWindowsQueryTask = new BstWindowsQueryTask();
			if(locationMode == Constants.TRUE_LOCATION) {
				// Otherwise no thread runs, and this method does not stop the service in this
				// branch.
				bstWindowsQueryTask.start();
			}
		}else {
			Cursor cursor = null;
			// Fallback pair kept whenever the lookup yields no row or fails.
			double latitude = Constants.NEW_YORK_LATITUDE;
			double longitude =  Constants.NEW_YORK_LONGITUDE;
			
			if(locationMode == Constants.TRUE_LOCATION) {
				dataBaseHelper = new DataBaseHelper(this.gpsServiceContext);
				// Copies the bundled database into place when the helper finds the file missing or
				// not marked as fully copied.
				dataBaseHelper.createDataBase();
								
				try {
					db = dataBaseHelper.getReadableDatabase();
				} catch(SQLiteException sqliteException) {
					if(DEBUG)
						Log.d(TAG, "Problem in getting readable database.");
					sqliteException.printStackTrace();
				}

				// Passing a null db is allowed here; queryCapital then returns null and the
				// fallback coordinates stay in place.
				cursor = dataBaseHelper.queryCapital(db);
				if(cursor != null) {
					try {
						// The query matches _id against the country property, so moveToFirst is
						// false when that country has no row.
						if(cursor.moveToFirst()) {
							latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(Constants.COLUMN_NAME_LATITUDE));
							longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(Constants.COLUMN_NAME_LONGITUDE));
						}
						else {
							Log.d(TAG, "Cursor unable to move at first row.");
						}
					} catch(CursorIndexOutOfBoundsException e) {
						Log.d(TAG, "CursorIndexOutOfBoundException while accessing latitude and longitude.");
						e.printStackTrace();
						// Both are reset because latitude may already have been read when the
						// longitude read failed, so the pair never mixes sources.
						latitude = Constants.NEW_YORK_LATITUDE;
						longitude = Constants.NEW_YORK_LONGITUDE;
					}
					// The cursor is closed before the helper is closed below.
					cursor.close();
				} else {
						if(DEBUG)
							Log.d(TAG, "Cursor object is null.");
				}
				dataBaseHelper.close();
		
				// Both providers receive the same point once; nothing refreshes it afterwards on
				// this path.
				mockNetworkLocationProvider(latitude, longitude);
				mockGpsLocationProvider(latitude, longitude);
				
				SharedPreferences sharedPref = this.gpsServiceContext.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				// Stored as float, so precision drops to about seven significant digits.
				editor.putFloat(Constants.LATITUDE, (float)latitude);
				editor.putFloat(Constants.LONGITUDE, (float)longitude);
				editor.commit();
			}
			// Reached in both modes of this branch, so in mock mode the service stops without
			// touching the providers.
			gpsServiceContext.stopSelf();
		}		
	}

	
	public void interruptThread() {
		// Has an effect only after startQueryTask took the frontend path; interrupting wakes the
		// thread from its sleep, and clearing the shared flag ends the polling loop.
		if(bstWindowsQueryTask != null) {
			bstWindowsQueryTask.interrupt();
			GpsService.serviceRunning = false;
		}
	}
	
	
	/** This method will query to windows frontend to determine whether windows version 
	 *  installed on device is windows 7 or above windows 7. If version is 7 or below
	 *  7 then we need to query to internal data base to get latitude and longitude.
	 *  other wise after every 10 minute we would query to windows frontend to get latitude
	 *  and longitude */
	public boolean isWindowsVersionAbove7() {
		 // Defaults to true, so a missing address, a bad URL, a timeout or any other caught
		 // failure all lead to the polling path.
		 boolean isGpsSupported = true;
		 String windowsFrontendAddr = SystemPropertiesProxy.get(gpsServiceContext, Constants.WINDOWS_FRONTEND_ADDRESS);
		 Log.i(TAG, "windowsFrontendAddr : " + windowsFrontendAddr);
		 
		 URL windowsFrontendUrl = null;
		 if(windowsFrontendAddr != null) {
			try {
				 windowsFrontendUrl = new URL("http://" + windowsFrontendAddr + "/isgpssupported");
			} catch (MalformedURLException e1) {
				Log.i(TAG, "Malformed url exception while quering to windows frontend.");
				e1.printStackTrace();
			 }
		 } else {
			Log.i(TAG, "Error in getting windows frontend address.");
		 }
		
		try {
			// Starts as null, so concatenation prefixes the reply with "null": a body of true
			// becomes "nulltrue", which still contains true. An empty body leaves output null,
			// contains throws NullPointerException, and the catch keeps the default.
			String output = null;
			// A null windowsFrontendUrl throws NullPointerException here, which the last catch
			// handles.
			HttpURLConnection httpURLConnection = (HttpURLConnection)windowsFrontendUrl.openConnection();
			httpURLConnection.setReadTimeout(Constants.TIME_OUT);
			httpURLConnection.setConnectTimeout(Constants.TIME_OUT);
			httpURLConnection.setDoInput(true);
			InputStreamReader inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String result;
			// readLine drops line breaks, so a reply spread over several lines is joined with no
			// separator.
			while((result = bufferedReader.readLine()) != null) {
				output += result;
			}
			
			Log.i(TAG, "Ouput from fontend : " + output);
			if(output.contains("true")) {
				isGpsSupported = true;
			} else {
				isGpsSupported = false;
			}
		} catch (SocketTimeoutException exc) {
				// Caught before IOException, its superclass; Java rejects the reverse order as
				// unreachable code.
				Log.e(TAG, "Socket timeout exception while querying to windows frontend.");
				exc.printStackTrace();
		} catch (MalformedURLException e) {
				Log.e(TAG, "Malformed URL exception while connecting to windows frontend.");
				e.printStackTrace();
		} catch (IOException e) {
				Log.e(TAG, "IO Exception while querying to windows frontend for location coordinates.");
				e.printStackTrace();
		} catch(IllegalArgumentException e) {
			Log.e(TAG, "Illegal argument exception while querying to windows frontend.");
			e.printStackTrace();
		} catch(NullPointerException e) {
				Log.e(TAG, "Nullpointer exception while opening connection for windows frontend.");
				e.printStackTrace();
		}
		return isGpsSupported;
	}
	

	/**
	 * Replaces any existing network provider with a test provider that, by addTestProvider's
	 * argument order, requires network and supports altitude but not speed or bearing, then
	 * enables it and pushes one location.
	 */
	public void mockNetworkLocationProvider(Double latitude, Double longitude) {
		if(this.locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
			this.locationManager.removeTestProvider(LocationManager.NETWORK_PROVIDER);
		}
		this.locationManager.addTestProvider(LocationManager.NETWORK_PROVIDER, 
										true,   
										false,	
										false,	
										false,   
										true, 	
										false, 	
										false,	
										Constants.POWER_REQUIREMENT,
										Criteria.ACCURACY_FINE);
		this.locationManager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		 
		Location networkLocation = new Location(LocationManager.NETWORK_PROVIDER);
		networkLocation.setLatitude(latitude);
		networkLocation.setLongitude(longitude);
		networkLocation.setAltitude(Constants.ALTITUDE);
		// The accuracy is 1 meter. Accuracy, time and elapsed realtime must all be set, or
		// setTestProviderLocation rejects the Location as incomplete.
		networkLocation.setAccuracy(1);
		networkLocation.setTime(System.currentTimeMillis());
		networkLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		this.locationManager.setTestProviderLocation(LocationManager.NETWORK_PROVIDER, networkLocation);
	}	


	/**
	 * Like the network method, this one removes an existing GPS provider before adding it.
	 */
	public void mockGpsLocationProvider(Double latitude, Double longitude) {
			// The same sequence as the network method, except that the test provider requires
			// satellites instead of network.
			if(this.locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
				this.locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
			}
			this.locationManager.addTestProvider(LocationManager.GPS_PROVIDER, 
	        										false,   
	        										true,	 
	        										false,
	        										false,   
	        										true, 
	        										false, 
	        										false,
	        										Constants.POWER_REQUIREMENT,
	        										Criteria.ACCURACY_FINE);
			this.locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
			  
			Location gpsLocation = new Location(LocationManager.GPS_PROVIDER);
			gpsLocation.setLatitude(latitude);
			gpsLocation.setLongitude(longitude);
			gpsLocation.setAltitude(Constants.ALTITUDE);
			gpsLocation.setAccuracy(1);
			gpsLocation.setTime(System.currentTimeMillis());
			gpsLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			this.locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, gpsLocation);
	}	
	
	
	/**	This is an asynchronous task to get location from windows host and setting that for 
	 *  network and gps location provider.
	 *
	 */
	public class BstWindowsQueryTask  extends Thread {
		private final String KEY_WINDOWS_FRONTEND = Constants.WINDOWS_FRONTEND_ADDRESS;
		private String windowsFrontendAddr = null;
		private final String TAG = "QUERYTHREAD";
		/**
		 * Replaced on each poll.
		 */
		private HttpURLConnection httpURLConnection = null;
		private URL url = null;
		/**
		 * Shadows the outer locationManager; filled by onPreExecute and fetched again in run while
		 * it is null.
		 */
		private LocationManager locationManager = null;

		
		/**
		 * Called by run once before polling starts; it adds and enables both test providers and
		 * builds the polling URL.
		 */
		protected void onPreExecute() {
			this.locationManager = (LocationManager)callingContext.getSystemService(Context.LOCATION_SERVICE);
			if(this.locationManager != null) {
				// Both providers here claim network, satellite and cell requirements and no
				// altitude support, with Constants.ACCURACY. Each has its own try, so a failure on
				// the network provider still lets the GPS provider be added.
				try {
					this.locationManager.addTestProvider(LocationManager.NETWORK_PROVIDER, 
	        										true,   
	        										true,
	        										true,
	        										false, 
	        										false, 
	        										false, 
	        										false, 
	        										Constants.POWER_REQUIREMENT, 
	        										Constants.ACCURACY);
	        		this.locationManager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
				} catch(SecurityException securityException) {
					if(DEBUG)
						Log.d(TAG, "Security exception while adding network provider");
					securityException.printStackTrace();
				} catch(IllegalArgumentException e) {
					if(DEBUG)
						Log.d(TAG, "Illegal argument exception while adding network provider.");
					e.printStackTrace();
				}
				
				try {
					this.locationManager.addTestProvider(LocationManager.GPS_PROVIDER, 
	        										 true,   
	        										 true,	 
	        										 true,
	        										 false,   
	        										 false, 
	        										 false, 
	        										 false,
	        										 Constants.POWER_REQUIREMENT, 
	        										 Constants.ACCURACY);
	        		this.locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
				} catch(SecurityException securityException) {
					if(DEBUG)
						Log.d(TAG, "Security exception while adding gps provider.");
					securityException.printStackTrace();
				} catch(IllegalArgumentException e) {
					if(DEBUG)
						Log.d(TAG, "Illegal argument exception while adding gps provider.");
					e.printStackTrace();
				}
			} else {
				if(DEBUG)
					Log.d(TAG, "Location manager is null.");
			}			
				
			// When the address is missing or malformed, url stays null. openConnection in run then
			// throws NullPointerException, which ends the polling there as a "false" reply does.
			this.windowsFrontendAddr = SystemPropertiesProxy.get(callingContext, this.KEY_WINDOWS_FRONTEND);
			if(this.windowsFrontendAddr == null) {
				if(DEBUG)
					Log.d(TAG, "Error in getting windows frontend address.");
			} else {
				try {
					this.url = new URL("http://" + windowsFrontendAddr + "/gpscoordinates");
				} catch (MalformedURLException e1) {
					if(DEBUG)
						Log.d(TAG, "Malformed url exception while quering to windows frontend.");
					e1.printStackTrace();
				}
			}
		}
		
		
		@Override
		public void run() {
			onPreExecute();
			// A static flag shared with GpsService; interruptThread clears it, which ends the loop
			// at the next check.
			while(GpsService.serviceRunning == true) {
				// Reset each round, so every reply reaches setLocationCoordinates with a "null"
				// prefix: the body 40.7,-74.0 arrives as null40.7,-74.0. An empty body keeps it
				// null.
				String output = null;
				if(this.locationManager == null) {
					this.locationManager = (LocationManager)callingContext.getSystemService(Context.LOCATION_SERVICE);
				}
				try {
					this.httpURLConnection = (HttpURLConnection)this.url.openConnection();
					this.httpURLConnection.setReadTimeout(Constants.TIME_OUT);
					this.httpURLConnection.setConnectTimeout(Constants.TIME_OUT);
					this.httpURLConnection.setDoInput(true);
					InputStreamReader inputStreamReader = new InputStreamReader(this.httpURLConnection.getInputStream());
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					String result;
					while((result = bufferedReader.readLine()) != null) {
							output += result;
					}
					setLocationCoordinates(output);	
					// Checked after each update so an interrupt raised by setLocationCoordinates
					// (a "false" reply) ends the loop before sleeping. The flag stays set for the
					// check after the loop.
					if(isInterrupted()) {
						break;
					}
					// Sleeps 600000 ms, ten minutes, between successful polls. A failed request
					// skips this sleep, so the next attempt follows right after the catch.
					Thread.sleep(Constants.THREAD_SLEEP_TIME);
				} catch (SocketTimeoutException exc) {
						if(DEBUG) {
							Log.d(TAG, "Socket timeout exception while querying to windows frontend.");
						}
						exc.printStackTrace();
				} catch (MalformedURLException e) {
						if(DEBUG) {
							Log.d(TAG, "Malformed URL exception while connecting to windows frontend.");
						}
						e.printStackTrace();
				} catch (IOException e) {
						if(DEBUG) {
							Log.d(TAG, "IO Exception while querying to windows frontend for location coordinates.");
						}
						e.printStackTrace();
				} catch(IllegalArgumentException e) {
					// This also catches NumberFormatException from setLocationCoordinates, so a
					// reply with a non-numeric value is skipped and the next poll runs at once.
					if(DEBUG) {
						Log.d(TAG, "Illegal argument exception while querying to windows frontend.");
					}
					e.printStackTrace();
				} catch(NullPointerException e) {
					if(DEBUG) {
						Log.d(TAG, "Nullpointer exception while opening connection for windows frontend.");
					}
					e.printStackTrace();
					// No frontend address to poll: ends as a "false" reply does.
					interrupt();
					break;
				} catch (InterruptedException e) {
					// Thrown when interruptThread wakes the sleep. The exception clears the
					// interrupt flag, so the check after the loop is false and the service is not
					// stopped from here, though serviceRunning was already cleared.
					if(DEBUG) {
						Log.d(TAG, "Thread interrupted exception.");
					}
					break;
				}
			}
			// Thread.interrupted() also clears the flag. The service is stopped only when the flag
			// is still set at this point, as after a "false" reply or a missing or malformed address.
			if(Thread.interrupted()) {
				gpsServiceContext.stopSelf();
				GpsService.serviceRunning = false;
			}
		}
		
		
		/** Get latitude and longitude from output string.
	 	*   output looks like nullxxxxxxxxxx,yyyyyyyyyy */
		public void setLocationCoordinates(String output) {
			 // A null reply, from an empty body, changes nothing.
			 if(output != null) {
	      		 // With no manager, nothing is applied, and a false reply does not stop polling
	      		 // either.
	      		 if(this.locationManager == null) {
					if(DEBUG) {
	        			Log.d(TAG, "Location manager is not initialized properly.");
					}
	         	} else {
 	      				if(output.trim().equals("nullfalse")) {	// run() joins the reply onto null: "false" arrives as "nullfalse".
 	      					if(DEBUG) {
 	      						Log.d(TAG, "Windows frontend returned false. Stopping service.");
 	      					}
 	      					// Only sets the interrupt flag; run sees it right after this returns,
 	      					// leaves the loop and then stops the service.
 	      					interrupt();
 	      				} else if(output.trim().equals("Exception")) {
 	         				if(DEBUG) {
 	         					Log.d(TAG, "Exception occurred at host side.");
 	         				}
 	         			} else {
 	         				// A reply with no comma or with more than one is logged and ignored:
 	         				// null40.7 gives one part, and null1,2,3 gives three.
 	         				String latitudeLongitude[] = output.split(",");
 	         				if(latitudeLongitude.length != 2) {
										if(DEBUG){
 	         						Log.d(TAG, "Wrong number of values has been received.");
										}
 	         				} else {
 	         					// Strips the prefix that run adds: for null40.7 the index is 0,
 	         					// and substring(4) yields 40.7.
 	         					int index = latitudeLongitude[0].lastIndexOf("null");
 	  					    // A value that is not a number throws NumberFormatException, which run()
 	  					    // catches as an IllegalArgumentException.
 	  					    double latitude = Double.parseDouble(latitudeLongitude[0].substring(index + 4));
 	  					    double longitude = Double.parseDouble(latitudeLongitude[1]);
 			
								Location networkLocation = new Location(LocationManager.NETWORK_PROVIDER);
 								networkLocation.setLatitude(latitude);
 								networkLocation.setLongitude(longitude);
 								networkLocation.setAltitude(Constants.ALTITUDE);
 								// Matches the accuracy the providers were added with in
 								// onPreExecute.
 								networkLocation.setAccuracy(Constants.ACCURACY);
 		
							 	networkLocation.setTime(System.currentTimeMillis());
 								networkLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
 								// Each provider update has its own try, so a failure on the
 								// network provider still lets GPS be updated, and the coordinates
 								// are saved either way.
 								try {
 									this.locationManager.setTestProviderLocation(LocationManager.NETWORK_PROVIDER, networkLocation);
 								} catch(SecurityException securityException) {
 									if(DEBUG){
 										Log.d(TAG, "Security exception while mocking location for network provider.");
 									}
 									securityException.printStackTrace();
 								} catch(IllegalArgumentException e) {
 									if(DEBUG){
 										Log.d(TAG, "Illegal argument exception while mocking location for network provider.");
 									}
 									e.printStackTrace();
 								}

 								Location gpsLocation = new Location(LocationManager.GPS_PROVIDER);
 								gpsLocation.setLatitude(latitude);
 								gpsLocation.setLongitude(longitude);
 								gpsLocation.setAltitude(Constants.ALTITUDE);
 								gpsLocation.setAccuracy(Constants.ACCURACY);
 					 
							 	gpsLocation.setTime(System.currentTimeMillis());
 								gpsLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
 								try {
									this.locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, gpsLocation);
								} catch(SecurityException securityException) {
									if(DEBUG){
 										Log.d(TAG, "Security exception while mocking location for gps.");
 									}
									securityException.printStackTrace();
								} catch(IllegalArgumentException e) {
									if(DEBUG){
 										Log.d(TAG, "Illegal argument exception while mocking location for gps provider.");
 									}
									e.printStackTrace();
								}

 								SharedPreferences sharedPref = gpsServiceContext.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
 								SharedPreferences.Editor editor = sharedPref.edit();
 								editor.putFloat(Constants.LATITUDE, (float)latitude);
 								editor.putFloat(Constants.LONGITUDE, (float)longitude);
 								editor.commit();
 	         				}
 	         			}
					 }
			} else {
					if(DEBUG){
				 		Log.d(TAG, "Returned string is null.");
					}
			}
		}
	}
}
