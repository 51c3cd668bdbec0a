/*
 * Shows a map on which the user picks a point, and that point is then fed to the device's "gps"
 * and "network" location providers as test locations. onCreate starts CheckNetworkStatus, which
 * checks for a network, for Google Play services and for a reachable Maps web service. It also
 * asks a frontend, whose address comes from a system property, whether it supports GPS, and sets
 * version to 8 or 7 from the answer. When every check passes, the map fragment loads and
 * onMapReady chooses a start position, places a marker and installs listeners that mock both
 * providers and save the choice. When a check fails, an error layout shows fallback coordinates
 * instead. RevertToTrueLocation fetches coordinates from the same frontend and moves the marker
 * there, and the "FakeGps" keys "location", "latitude" and "longitude" carry the state between
 * these paths and across launches.
 */
package com.solvero.locationprovider;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * The activity is its own OnMapReadyCallback. CheckNetworkStatus.onPostExecute hands it to
 * getMapAsync only when the checks report GOOGLE_MAPS_AVAILABLE, so onMapReady and every listener
 * it installs depend on that check passing first.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback
{
    /**
     * Holds the system property bst.config.hostOS read in onCreate; onMapReady compares it with
     * "MAC" to choose how the start position is found.
     */
    private String os = null;
    /**
     * Stays 0 until CheckNetworkStatus gets an answer from the frontend, then becomes 8 or 7. Any
     * value below 8 with a non-"MAC" os, including 0 after a failed query, sends onMapReady into
     * the database branch.
     */
    private int version = 0;
    /**
     * Set to this activity in onCreate so the inner tasks and anonymous listeners can pass it
     * wherever a Context is needed.
     */
    private MapsActivity myContext = null;
    /**
     * The spinner that CheckNetworkStatus shows while its checks run and dismisses in its
     * onPostExecute; each new run replaces the reference.
     */
    private ProgressDialog asyncProgressDialog = null;

    private final String TAG = "MapsActivity";

    /**
     * Created right after getMapAsync is requested and dismissed at the top of onMapReady, so it
     * covers the time the map takes to load.
     */
    private ProgressDialog progressDialog = null;
    private LocationManager locationManager = null;

    /**
     * Used only in the database branch of onMapReady, which closes the helper once the query is
     * done.
     */
    private SQLiteDatabase db = null;
    private DataBaseHelper dataBaseHelper = null;

    /**
     * Both are assigned in onMapReady. The map listeners and RevertToTrueLocation.onPostExecute
     * use them, so those paths need onMapReady to have run first.
     */
    private GoogleMap globalGoogleMap = null;
    private Marker myMarker = null;

    /**
     * While false, only the Log.d calls guarded by it are silenced; the unguarded Log.i, Log.e and
     * Log.d calls still log.
     */
    boolean DEBUG = false;

    // Status has 4 values.
    // status = 0 means network, google play services and google map correctly configured and available.
    // status = 1 means network not available.
    // status = 2 means google play services not installed.
    // status = 3 means error connecting google map server.
    int status = -1;

    public void MapsActivity()
    {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only while the map is not in use and EnterLocation has left both static coordinates
        // set. It copies them into the error layout's text views, with a space after each label.
        if( status != Constants.GOOGLE_MAPS_AVAILABLE && EnterLocation.LATITUDE!=null && EnterLocation.LONGITUDE!=null)
        {
            TextView latView=(TextView) findViewById(R.id.textlat);
            TextView lonView=(TextView) findViewById(R.id.textlang);

            latView.setText(getString(R.string.latitude)+" "+EnterLocation.LATITUDE);
            lonView.setText(getString(R.string.longitude)+" "+EnterLocation.LONGITUDE);

            // Clearing both statics means each entered pair is shown once, and a later resume with
            // no new input leaves the views as they are.
            EnterLocation.LONGITUDE=null;
            EnterLocation.LATITUDE=null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        myContext = this;

        // The host OS value is read once here and kept for onMapReady's branch choice.
        os = SystemPropertiesProxy.get(this, "bst.config.hostOS");

        SharedPreferences sharedPref = getSharedPreferences("FakeGps",MODE_PRIVATE);
        int loc =  sharedPref.getInt("location",Constants.FIRST_TIME);

        // On first launch the "location" key is absent, so getInt returns FIRST_TIME and
        // TRUE_LOCATION is stored. Later launches keep whatever the map listeners or the revert
        // task stored last.
        if(loc == Constants.FIRST_TIME)
        {
            SharedPreferences.Editor ed = sharedPref.edit();
            ed.putInt("location", Constants.TRUE_LOCATION); // set default value to zero.
            ed.commit();
        }

        // Every mock method and every last-known-location lookup goes through this manager, so it
        // must be set before any of them runs.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        CheckNetworkStatus checkNetworkStatus = new CheckNetworkStatus();
        // The checks run on the serial executor, so this run starts only after any earlier task
        // queued on that executor has finished.
        checkNetworkStatus.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void)null);


    }

    public void onRevert(View view)
    {
        // Starts GpsService only when it is not already running, then asks the frontend for
        // coordinates. If no coordinates arrive, neither the marker nor the preferences change.
        if(!GpsService.isServiceRunning())
            startService(new Intent(this,GpsService.class));
        new RevertToTrueLocation().execute();

    }

    /**
     * Called when button is clicked.
     * Checks for network , google service and google map service.
     * @param view
     */
    public void onClick(View view)
    {
        // Runs the same three checks as onCreate again and either swaps in the map layout or
        // refreshes the error text.
        CheckNetworkStatus againCheck = new CheckNetworkStatus();
        againCheck.execute();
    }

    /**
     * Called when manual button is clicked.
     * Starts EnterLocation activity.
     * @param view
     */
    public void onManual(View view)
    {
        // Coordinates entered there come back through the EnterLocation statics, which onResume
        // reads when the map is not in use.
        Intent intent = new Intent(this,EnterLocation.class);
        startActivity(intent);
    }

    /**
     * Component of interface OnMapReadyCallback.
     * This callback is invoked when map is fully loaded.
     * Then set initial location,enable navigation bar ,gestures etc.
     * @param googleMap
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // Dismissed first because progressDialog was shown just after getMapAsync was called.
        progressDialog.dismiss();
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        LatLng position = null;

        // Kept in a field so the listeners and the revert task can move the camera later.
        globalGoogleMap = googleMap;

        // Example: with version 7 and os "WIN" the database branch runs; with version 8, or with
        // os "MAC", the last-known-location branch runs and the revert button is shown.
        if(version < 8 && !os.equals("MAC"))
        {
            // check if user set location previously.
            SharedPreferences sharedPref = getSharedPreferences("FakeGps",MODE_PRIVATE);
            // Falls back to TRUE_LOCATION here rather than FIRST_TIME, so a missing key counts as
            // no user choice yet.
            int loc =  sharedPref.getInt("location",Constants.TRUE_LOCATION);
            // TRUE_LOCATION means no map point has been picked since the first launch or the last
            // revert. The start position then comes from the database row, and both providers are
            // mocked to it at once.
            if(loc == Constants.TRUE_LOCATION)
            {
                dataBaseHelper = new DataBaseHelper(this);
                dataBaseHelper.createDataBase();   // check for mock position database in device.

                try
                {
                    // If opening the database fails, db stays null and that null is passed to
                    // queryCapital.
                    db = dataBaseHelper.getReadableDatabase();
                }catch(SQLiteException sqle)
                {
                    if(DEBUG)
                        Log.d(TAG,"Problem in getting readable database.");
                    sqle.printStackTrace();
                }

                double latitude = Constants.NEW_YORK_LATITUDE, longitude = Constants.NEW_YORK_LONGITUDE;

                // latitude and longitude keep the New York defaults unless the cursor has a first
                // row.
                Cursor cursor = dataBaseHelper.queryCapital(db);

                if( cursor!=null )
                {
                    try{
                        if ( cursor.moveToFirst() )
                        {
                            // The columns are found by the names "latitude" and "longitude";
                            // getColumnIndexOrThrow throws IllegalArgumentException if either is
                            // missing from the query.
                            latitude = cursor.getDouble( cursor.getColumnIndexOrThrow ("latitude"));
                            longitude = cursor.getDouble( cursor.getColumnIndexOrThrow ("longitude"));
                        }
                        else
                        {
                            Log.d(TAG,"Cursor unable to move at first row.");
                        }
                    }catch(CursorIndexOutOfBoundsException cioobe)
                    {
                        Log.d(TAG,"CursorIndexOutOfBoundException while accessing latitude and longitude.");
                        cioobe.printStackTrace();
                    }
                    // The cursor is closed whether the row was read or not, because the catch
                    // above does not rethrow.
                    cursor.close();
                }
                else
                {
                    if(DEBUG)
                        Log.d(TAG,"Cursor object is null.");
                }
                // The helper is closed before the providers are mocked; position uses the database
                // values or the New York defaults.
                dataBaseHelper.close();
                position = new LatLng(latitude, longitude);
                // Both providers receive the same point, so apps reading either one see the same
                // position.
                mockNetworkLocationProvider(latitude,longitude);
                mockGpsLocationProvider(latitude,longitude);
            }
            else
            {
                try
                {
                    // A user point was stored earlier. The passive provider returns the newest fix
                    // any provider has delivered, or null when there is none.
                    Location lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

                    if(lastLocation == null)
                    {
                        Log.e(TAG,"last location is null.");

                        // access SharedPrefernece to get user last entered location.
                        SharedPreferences pref = MapsActivity.this.getSharedPreferences("FakeGps",MODE_PRIVATE);
                        // Uses the last point stored by a map click or a revert; the literal
                        // defaults apply only when nothing has been stored yet.
                        float lat1 = pref.getFloat("latitude",43.29943F);
                        float lon1 = pref.getFloat("longitude",-74.21793F);
                        position = new LatLng(lat1,lon1);
                    }
                    else
                    {
                        double lat = lastLocation.getLatitude();
                        double lon = lastLocation.getLongitude();
                        position = new LatLng(lat, lon);
                    }
                }
                catch(SecurityException se)
                {
                    Log.i(TAG,"App does not have permmission to access location from network provider.");
                    se.printStackTrace();
                    SharedPreferences pref = MapsActivity.this.getSharedPreferences("FakeGps",MODE_PRIVATE);
                    // Without location permission, the stored point, or the same literal defaults,
                    // is used instead of a live fix.
                    position = new LatLng(pref.getFloat("latitude",43.29943F),pref.getFloat("longitude",-74.21793F));
                }
                catch(IllegalArgumentException iae)
                {
                    Log.i(TAG, "Illegal argument exception while accessing location from network provider.");
                }
                catch(NullPointerException npe)
                {
                    Log.i(TAG, "NullPointerException while getting mock location.Setting default location.");
                    // Falls back to the New York constants, the same defaults the database branch
                    // starts from.
                    position = new LatLng(Constants.NEW_YORK_LATITUDE, Constants.NEW_YORK_LONGITUDE);
                }
            }
        }
        else
        {
            // Same lookup chain as the else branch above, but this path mocks no provider on its
            // own. Only a later map or marker click mocks them.
            try
            {

                Location lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if(lastLocation == null)
                {
                    if(DEBUG)
                        Log.d(TAG,"lastLocation is null.");

                    // access SharedPrefernece to get user last entered location.
                    SharedPreferences pref = MapsActivity.this.getSharedPreferences("FakeGps",MODE_PRIVATE);
                    float lat1 = pref.getFloat("latitude",43.29943F);
                    float lon1 = pref.getFloat("longitude",-74.21793F);
                    position = new LatLng(lat1,lon1);
                }
                else
                {
                    double lat = lastLocation.getLatitude();
                    double lon = lastLocation.getLongitude();
                    position = new LatLng(lat, lon);
                }
            }
            catch(SecurityException se)
            {
                if(DEBUG)
                    Log.d(TAG,"App does not have permmission to access location from network provider.");
                se.printStackTrace();
                SharedPreferences pref = MapsActivity.this.getSharedPreferences("FakeGps",MODE_PRIVATE);
                position = new LatLng(pref.getFloat("latitude",43.29943F),pref.getFloat("longitude",-74.21793F));
            }
            catch(IllegalArgumentException iae)
            {
                if(DEBUG)
                    Log.d(TAG,"Illegal argument exception while accessing location from network provider.");
            }
            catch(NullPointerException npe)
            {
                if(DEBUG)
                    Log.d(TAG,"NullPointerException");
                position = new LatLng(Constants.NEW_YORK_LATITUDE, Constants.NEW_YORK_LONGITUDE);
            }

            // make revert button visible.
            Button button = (Button) findViewById(R.id.buttonRevert);
            button.setVisibility(View.VISIBLE);
        }


        // Zoom level 5 shows a wide area; the my-location button below zooms in to 11.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 5));
        // Kept so a map click can move this single marker instead of adding a new one.
        myMarker = googleMap.addMarker(new MarkerOptions().position(position));

        Toast.makeText(this,getString(R.string.toast_set_location),Toast.LENGTH_LONG).show();

        // called when user clicks on marker.
        googleMap.setOnMarkerClickListener(
                new GoogleMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(Marker m) {

                        // Re-applies the marker's current position. GpsService is stopped first,
                        // then both providers are mocked, the camera follows, and the preferences
                        // record MOCK_LOCATION with the point, so the next onMapReady skips the
                        // database branch.
                        LatLng newPosition = m.getPosition();
                        stopService(new Intent(myContext, GpsService.class));
                        mockNetworkLocationProvider(newPosition.latitude,newPosition.longitude);
                        mockGpsLocationProvider(newPosition.latitude,newPosition.longitude);
                        globalGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(newPosition));
                        SharedPreferences sharedPref = getSharedPreferences("FakeGps",MODE_PRIVATE);
                        SharedPreferences.Editor ed = sharedPref.edit();
                        ed.putInt("location",Constants.MOCK_LOCATION);
                        // The double is narrowed to float before it is stored. Near latitude 40 a
                        // float's step is 2^-18, so the stored value can differ from the tapped
                        // one by up to about 1.9e-6 degrees.
                        ed.putFloat("latitude", (float) newPosition.latitude);
                        ed.putFloat("longitude",(float) newPosition.longitude);
                        ed.commit();
                        Toast.makeText(MapsActivity.this,getString(R.string.toast_location_set),Toast.LENGTH_LONG).show();
                        // Returning false lets the map also run its default marker-click behaviour
                        // after this handler.
                        return false;
                    }
                });

        // called when user makes a normal click on map.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng newPosition) {

                // The existing marker is moved to the tapped point first. The steps that follow
                // match the marker listener, so both paths leave the providers and preferences in
                // the same state.
                myMarker.setPosition(newPosition);
                stopService(new Intent(myContext, GpsService.class));
                mockNetworkLocationProvider(newPosition.latitude,newPosition.longitude);
                mockGpsLocationProvider(newPosition.latitude,newPosition.longitude);
                globalGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(newPosition));
                SharedPreferences sharedPref = getSharedPreferences("FakeGps",MODE_PRIVATE);
                SharedPreferences.Editor ed = sharedPref.edit();
                ed.putInt("location",Constants.MOCK_LOCATION);
                ed.putFloat("latitude", (float) newPosition.latitude);
                ed.putFloat("longitude",(float) newPosition.longitude);
                ed.commit();
                Toast.makeText(MapsActivity.this,getString(R.string.toast_location_set),Toast.LENGTH_LONG).show();
            }
        });

        // called when myLocation button is clicked by user.
        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Callback called when MyLocation button is pressed.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myMarker.getPosition(), 11));
                // Returning true stops the map's default move to the device location; the call
                // above zooms to level 11 on the marker instead.
                return true;
            }
        });

    }

    int getVersion()
    {
        // Reads 0 until CheckNetworkStatus has had an answer from the frontend.
        return version;
    }

    String getOs()
    {
        return os;
    }

    public void mockPassiveLocationProviders(Double latitude, Double longitude)
    {
        // Any earlier registration of the provider is removed first, so addTestProvider can
        // register it again with the flags below.
        if(locationManager.getProvider("passive")!=null)
        {
            locationManager.removeTestProvider("passive");
        }

        // The flags mean: requires network, requires satellite, no cell, no cost, supports
        // altitude, no speed, no bearing, low power, fine accuracy.
        locationManager.addTestProvider("passive", true, true,false , false,true,false,false,Criteria.POWER_LOW,Criteria.ACCURACY_FINE);
        // The provider must be enabled before a location is set on it.
        locationManager.setTestProviderEnabled("passive", true);

        Location newLocation=new Location("passive");

        newLocation.setLatitude(latitude);
        newLocation.setLongitude(longitude);
        newLocation.setAltitude(Constants.ALTITUDE);
        // An accuracy of 1 metre, with a fix time from both clocks, makes a complete Location;
        // setTestProviderLocation rejects a Location without a time and an elapsed realtime.
        newLocation.setAccuracy(1);
        newLocation.setTime(System.currentTimeMillis());
        newLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        locationManager.setTestProviderLocation("passive", newLocation);
    }

    /**
     * Works like the passive version, but the flags mark the provider as needing a network and no
     * satellite. These test-provider calls work only when the app is allowed to provide mock
     * locations on the device.
     */
    public void mockNetworkLocationProvider(Double latitude, Double longitude)
    {
        if(locationManager.getProvider("network")!=null)
        {
            locationManager.removeTestProvider("network");
        }

        locationManager.addTestProvider("network", true, false,false , false,true,false,false,Criteria.POWER_LOW,Criteria.ACCURACY_FINE);
        locationManager.setTestProviderEnabled("network", true);

        Location newLocation=new Location("network");

        newLocation.setLatitude(latitude);
        newLocation.setLongitude(longitude);
        newLocation.setAltitude(Constants.ALTITUDE);
        newLocation.setAccuracy(1);
        newLocation.setTime(System.currentTimeMillis());

        newLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        locationManager.setTestProviderLocation("network", newLocation);
    }

    /**
     * Same steps with the flags reversed, needing a satellite and no network; each call replaces
     * the previous "gps" test provider and its location.
     */
    public void mockGpsLocationProvider(Double latitude, Double longitude)
    {
        if(locationManager.getProvider("gps")!=null)
        {
            locationManager.removeTestProvider("gps");
        }

        locationManager.addTestProvider("gps", false, true,false , false,true,false,false,Criteria.POWER_LOW,Criteria.ACCURACY_FINE);
        locationManager.setTestProviderEnabled("gps", true);

        Location newLocation=new Location("gps");

        newLocation.setLatitude(latitude);
        newLocation.setLongitude(longitude);
        newLocation.setAltitude(Constants.ALTITUDE);
        newLocation.setAccuracy(1);
        newLocation.setTime(System.currentTimeMillis());
        newLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        locationManager.setTestProviderLocation("gps", newLocation);
    }

    /**
     * -fetches the true coordinates from frontend and moves the marker back to them.
     */
    class RevertToTrueLocation extends AsyncTask<Void,Void,Void>
    {
        /**
         * These stay 0.0 when the address is missing or the request or parsing fails; received
         * stays false then, and onPostExecute changes nothing.
         */
        double lat = 0.0;
        double lon = 0.0;
        boolean received = false;

        public RevertToTrueLocation()
        {
        }

        /**
         * Runs off the UI thread. If the address property is null or the URL is malformed, url
         * stays null and openConnection throws the NullPointerException caught below, so received
         * stays false.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            if(DEBUG)
                Log.d(TAG,"In doInBackGround()");

            URL url=null;
            BufferedReader br = null;
            HttpURLConnection urlConnection = null;
            String windowsFrontendAddr = SystemPropertiesProxy.get(myContext, "bst.windowsFrontend.addr");
            if (windowsFrontendAddr != null) {
                try {
                    // Coordinates are requested over plain HTTP from the /gpscoordinates path at
                    // that address.
                    String request = "http://" + windowsFrontendAddr + "/gpscoordinates";
                    url = new URL(request);
                } catch (MalformedURLException e) {
                    Log.i(TAG, "Malformed url exception while quering to windows frontend.");
                    e.printStackTrace();
                }
            }
            else
            {
                Log.i(TAG, "Error in getting windows frontend address.");
            }

            // revert to original location if possible.
            if(DEBUG)
                Log.d(TAG,"calling frontend.");
            try
            {
                urlConnection = (HttpURLConnection) url.openConnection();
                // The read and connect timeouts keep a host that does not answer from
                // holding the background thread for long.
                urlConnection.setReadTimeout(Constants.TIME_OUT);
                urlConnection.setConnectTimeout(Constants.TIME_OUT);
                urlConnection.setDoInput(true);

                String str=null;
                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                br = new BufferedReader(in);

                String result;

                while ((result = br.readLine()) != null)
                {
                    // readLine strips line breaks. A body made of the lines "12.5," and "-3.25"
                    // therefore becomes "null12.5,-3.25".
                    str = str + result;
                }

                // str starts with "null" since it is concatenated onto a null string.
                String coordinates[] = str.split(",");
                // lastIndexOf finds the "null" prefix, and +4 skips its four characters. For
                // "null12.5,-3.25", coordinates[0] is "null12.5", so substring(4) is "12.5", which
                // gives lat 12.5, and coordinates[1] gives lon -3.25.
                int index = coordinates[0].lastIndexOf("null");

                lat = Double.parseDouble(coordinates[0].substring(index + 4)); // get latitude and longitude as double.
                // Only the first two comma-separated fields are read, and anything after a second
                // comma is ignored. A body without a comma throws ArrayIndexOutOfBoundsException,
                // and one that is no number, such as "false", NumberFormatException; both are
                // caught below.
                lon = Double.parseDouble(coordinates[1]); // get latitude and longitude as double.
                // Set only after both numbers have parsed, so a failure while parsing the
                // longitude still leaves received false even if lat was already assigned.
                received = true;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
            catch(NullPointerException npe)
            {
                Log.i(TAG,"NullPointerException while opening connection to windows frontend.");
                npe.printStackTrace();
            }
            catch(ArrayIndexOutOfBoundsException | NumberFormatException e)
            {
                Log.i(TAG,"Windows frontend did not answer with coordinates.");
                e.printStackTrace();
            }
            // The result travels in the fields lat, lon and received, which onPostExecute reads on
            // the UI thread.
            return null;
        }

        @Override
        protected void onPostExecute(Void temp)
        {
            super.onPostExecute(temp);
            if(!received)
                return;
            SharedPreferences sharedPref = getSharedPreferences("FakeGps",MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPref.edit();

            // Storing TRUE_LOCATION drops the picked point. The next onMapReady that takes the
            // version-below-8 branch would then start from the database row, not from these
            // coordinates.
            ed.putInt("location",Constants.TRUE_LOCATION);
            ed.putFloat("latitude", (float)lat);
            ed.putFloat("longitude",(float)lon);
            ed.commit();

            // Unlike the map listeners, this method mocks no provider; it only moves the marker
            // and the camera.
            myMarker.setPosition(new LatLng(lat,lon));
            globalGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat,lon)));
            Log.i(TAG, "After revert --- Latitude : " + lat + " Longitude : " +lon);
        }
    }

    /**
     * Detemine network status.
     * Check if google play services are installed.
     * Check whether google map is loading or not.
     */
    private class CheckNetworkStatus extends AsyncTask<Void,Void,Integer>
    {
        /**
         * Fetched in onPreExecute on the UI thread and read later in doInBackground.
         */
        private ConnectivityManager connectivityManager = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            // Built on myContext, the activity. Turning off cancelling, including touches outside,
            // keeps the spinner up until onPostExecute dismisses it, and the span doubles the
            // message text size.
            asyncProgressDialog = new ProgressDialog(myContext);
            SpannableString ss= new SpannableString(getString(R.string.loading_map));
            ss.setSpan(new RelativeSizeSpan(2f), 0,ss.length(), 0);
            asyncProgressDialog.setMessage(ss);
            asyncProgressDialog.setCancelable(false);
            asyncProgressDialog.setCanceledOnTouchOutside(false);
            asyncProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            asyncProgressDialog.show();

        }


        @Override
        protected Integer doInBackground(Void... params) {
            // Reset at the start of each run so a retry from onClick does not keep the previous
            // result. This field is written here on the background thread and read by onResume on
            // the UI thread.
            status = -1;
            // A null active network ends the checks at once with NETWORK_NOT_AVAILABLE.
            if (connectivityManager.getActiveNetworkInfo() != null) // check network availibilty.
            {
                if(DEBUG)
                    Log.d(TAG,"Network info available");

                GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

                // check if google play services are available.
                if(googleAPI.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS)
                {
                    if(DEBUG)
                        Log.d(TAG,"Google Play Services installed.");

                    try{
                        // This request only probes whether the web service can be reached; only
                        // its response code is used and the body is never read.
                        URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address=1600+Amphitheatre+Parkway,+Mountain+View,+CA");
                        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.setRequestMethod("GET");
                        connection.setConnectTimeout(Constants.TIME_OUT);
                        connection.setReadTimeout(Constants.TIME_OUT);
                        connection.connect();

                        int responseCode = connection.getResponseCode();
                        // Both 200 and 302 count as reachable; any other code, such as 403, gives
                        // GOOGLE_MAPS_UNREACHABLE.
                        if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
                        {
                            // Status is set before the frontend query, so a failure of that query
                            // does not change it; only version keeps its earlier value, which is 0
                            // on the first run.
                            status = Constants.GOOGLE_MAPS_AVAILABLE;
                            if(DEBUG)
                                Log.d(TAG,"Google maps available.");

                            URL windowsFrontend = null;
                            String windowsFrontendAddr = SystemPropertiesProxy.get(myContext, "bst.windowsFrontend.addr");
                            if (windowsFrontendAddr != null)
                            {
                                try
                                {
                                    String request = "http://" + windowsFrontendAddr + "/isgpssupported";
                                    windowsFrontend = new URL(request);
                                }
                                catch (MalformedURLException e)
                                {
                                    Log.i(TAG, "Malformed url exception while quering to windows frontend.");
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                Log.i(TAG, "Error in getting windows frontend address.");
                            }
                            try
                            {
                                // A null windowsFrontend makes this line throw the
                                // NullPointerException caught below, leaving version unchanged.
                                HttpURLConnection urlConnection = (HttpURLConnection)windowsFrontend.openConnection();
                                urlConnection.setReadTimeout(Constants.TIME_OUT);
                                urlConnection.setConnectTimeout(Constants.TIME_OUT);
                                urlConnection.setDoInput(true);

                                String str=null;
                                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                                BufferedReader br = new BufferedReader(in);

                                String result;

                                while ((result = br.readLine()) != null)
                                {
                                    str = str + result;
                                }
                                // Because str starts as null, a body of "true" becomes "nulltrue"
                                // and sets 8, and "false" sets 7. An empty body leaves str null,
                                // so contains throws the NullPointerException caught below.
                                if(str.contains("true"))
                                    version = 8;
                                else
                                    version = 7;
                            }
                            catch(SocketTimeoutException ste)
                            {
                                Log.i(TAG, "Socket timeout exception while querying to windows frontend.");
                                ste.printStackTrace();
                            }
                            catch(MalformedURLException mue)
                            {
                                Log.i(TAG, "Malformed URL exception while connecting to windows frontend.");
                                mue.printStackTrace();
                            }
                            catch(IOException ioe)
                            {
                                Log.i(TAG, "IO Exception while querying to windows frontend for location coordinates.");
                                ioe.printStackTrace();
                            }
                            catch(IllegalArgumentException iae)
                            {
                                Log.i(TAG, "Illegal argument exception while querying to windows frontend.");
                                iae.printStackTrace();
                            }
                            catch(NullPointerException npe)
                            {
                                Log.i(TAG,"Nullpointer exception while opening connection for windows frontend.");
                                npe.printStackTrace();
                            }
                        }
                        else
                        {
                            status = Constants.GOOGLE_MAPS_UNREACHABLE;
                            if(DEBUG)
                                Log.d(TAG,"Google maps unreachable.");
                        }
                    }
                    catch(MalformedURLException mue)
                    {
                        // A malformed probe URL leaves status at -1. onPostExecute then shows the
                        // error layout but sets none of the three messages.
                        Log.i(TAG,"Malformed url exception.");
                        mue.printStackTrace();
                    }
                    catch(IOException ioe)
                    {
                        Log.i(TAG,"IO exception.");
                        // A failed connect or read, including a timeout, counts as unreachable.
                        status = Constants.GOOGLE_MAPS_UNREACHABLE;
                    }

                }
                else
                {
                    status = Constants.GOOGLE_PLAY_SERVICES_NOT_INSTALLED;
                    Log.i(TAG,"Google Play Services not installed.");
                }
            }
            else
            {
                status = Constants.NETWORK_NOT_AVAILABLE;
                Log.i(TAG,"Network not available.");
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer status)
        {
            super.onPostExecute(status);
            // The checking spinner is dismissed before either layout is shown.
            asyncProgressDialog.dismiss();

            //status RETURNED from doInBackGround()


            // if all three services are okay.
            if(status == Constants.GOOGLE_MAPS_AVAILABLE)
            {
                // Shows the map layout and hides the error layout; the else branch below does the
                // reverse.
                LinearLayout layout = (LinearLayout) findViewById(R.id.mapLinearLayout);
                layout.setVisibility(View.VISIBLE);
                LinearLayout layout1 = (LinearLayout) findViewById(R.id.errorLinearLayout);
                layout1.setVisibility(View.INVISIBLE);

                SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                // onMapReady runs once the map is ready, and it dismisses the progressDialog
                // created just below.
                mapFrag.getMapAsync(MapsActivity.this);

                progressDialog = new ProgressDialog(MapsActivity.this);
                SpannableString ss= new SpannableString(getString(R.string.loading_map));
                ss.setSpan(new RelativeSizeSpan(2f), 0,ss.length(), 0);
                progressDialog.setMessage(ss);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }
            // if any of the services are not running fine, set error layout to visible.
            else
            {
                // The fallback chain runs in this order: the passive last-known fix, then the
                // stored point or its literal defaults, and on a NullPointerException the New York
                // constants.
                LinearLayout layout1 = (LinearLayout) findViewById(R.id.errorLinearLayout);
                layout1.setVisibility(View.VISIBLE);
                LinearLayout layout = (LinearLayout) findViewById(R.id.mapLinearLayout);
                layout.setVisibility(View.INVISIBLE);

                TextView tv= (TextView) findViewById(R.id.textView);
                TextView tv1=(TextView) findViewById(R.id.textlat);
                TextView tv2=(TextView) findViewById(R.id.textlang);
                Double lat = null;
                Double lon = null;

                Location loc = null;

                try {
                    loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (loc != null) {
                        lat = loc.getLatitude();
                        lon = loc.getLongitude();
                    } else {
                        SharedPreferences pref = MapsActivity.this.getSharedPreferences("FakeGps",MODE_PRIVATE);
                        // The stored float is widened to double, so the printed value can show
                        // digits beyond the ones that were stored.
                        lat = (double) pref.getFloat("latitude",43.29943F);
                        lon = (double) pref.getFloat("longitude",-74.21793F);
                    }
                } catch (SecurityException e) {
                    Log.i(TAG, "SecurityException while getting location.");
                    e.printStackTrace();
                    SharedPreferences pref = MapsActivity.this.getSharedPreferences("FakeGps",MODE_PRIVATE);
                    lat = (double) pref.getFloat("latitude",43.29943F);
                    lon = (double) pref.getFloat("longitude",-74.21793F);
                } catch (NullPointerException npe) {
                    Log.i(TAG, "NullPointerException while accessing location.");
                    lat = Constants.NEW_YORK_LATITUDE;
                    lon = Constants.NEW_YORK_LONGITUDE;
                }

                // The label and value are joined without a space, unlike in onResume.
                tv1.setText(getString(R.string.latitude) + lat);
                tv2.setText(getString(R.string.longitude) + lon);
                // Both providers are mocked to the fallback point even without a map, so the
                // device still has a position.
                mockGpsLocationProvider(lat, lon);
                mockNetworkLocationProvider(lat, lon);

                // A status of -1 matches none of these, so the message view keeps its earlier
                // text.
                if(status == Constants.NETWORK_NOT_AVAILABLE)
                    tv.setText(getString(R.string.error_no_network));
                else if(status == Constants.GOOGLE_PLAY_SERVICES_NOT_INSTALLED)
                    tv.setText(getString(R.string.error_google_play_services_not_installed));
                else if(status == Constants.GOOGLE_MAPS_UNREACHABLE)
                    tv.setText(getString(R.string.error_google_map_not_reachable));
            }
        }
    }
}
