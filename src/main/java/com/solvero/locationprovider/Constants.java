/*
 * Shared keys and values: preference and column names, the system-property key for the frontend
 * address, database names, and timing and accuracy settings for the mocked locations.
 */
package com.solvero.locationprovider;

public class Constants {
    public static final int TRUE_LOCATION = 0;
    /**
     * Fallback pair used by startQueryTask when the database has no row for the country or cannot
     * be read.
     */
    public static final double NEW_YORK_LATITUDE = 43.299429;
    public static final double NEW_YORK_LONGITUDE = -74.21793260000004;
    public static final int GOOGLE_PLAY_SERVICES_NOT_INSTALLED = 2;
    public static final String LOCATION = "location";
    public static final int MOCK_LOCATION = 1;
    public static final String PREF_NAME = "FakeGps";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String WINDOWS_FRONTEND_ADDRESS = "bst.windowsFrontend.addr";

    public static final String COLUMN_NAME_ID = "_id";
    public static final String COLUMN_NAME_LATITUDE = "latitude";
    public static final String COLUMN_NAME_LONGITUDE = "longitude";

    /**
     * In milliseconds; used for both the connect and the read timeout of each frontend request.
     */
    public static final int TIME_OUT = 3000;
    public static final int POWER_REQUIREMENT = 1;
    public static final int ACCURACY = 2;
    /**
     * In milliseconds between frontend polls: 600000 ms is ten minutes.
     */
    public static final long THREAD_SLEEP_TIME = 600000;
    public static final int ALTITUDE = 4;
    public static final String DATABASE_NAME = "country_database";
    public static final String TABLE_NAME = "country_data";
    /**
     * Preference key set to 1 only after a full database copy; any other value makes
     * DataBaseHelper copy again.
     */
    public static final String DATABASE_FILE_CREATED = "database_file";
    public static final int FIRST_TIME = -1;
    public static final int NETWORK_NOT_AVAILABLE = 1;
    public static final int GOOGLE_MAPS_UNREACHABLE = 3;
    public static final int GOOGLE_MAPS_AVAILABLE = 0;
}
