package com.solvero.locationprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** This class creates a data base on device and puts data base file in that and 
 * return latitude and longitude for asked country.
 *
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	/**
	 * Static and rewritten by every constructor call, so every instance shares the last value
	 * written.
	 */
	public static String DATABASE_PATH = "";	// This will contain path to keep database file on device.			
	private Context context = null;
	
	boolean DEBUG = false;
	private final String TAG = "DBHelper";

	public DataBaseHelper(Context context) {
		super(context, Constants.DATABASE_NAME, null, 1);
		this.context = context;
		
		DATABASE_PATH = context.getFilesDir().getPath();
		// Turns the files directory into its parent plus "databases/". For example,
		// /data/data/pkg/files becomes /data/data/pkg/databases/.
		DATABASE_PATH = DATABASE_PATH.substring(0, DATABASE_PATH.lastIndexOf("/"));
		DATABASE_PATH = DATABASE_PATH + "/databases/";
	}
	

	/** This method check for whether data base file has been created or not on device? 
	 * If not then it will copy database file on device.
	 */
	public void createDataBase() {
		boolean isDataBaseFileCreated = isDataBaseExists();
		
		// The copy runs when either the file is missing or the preference flag is not 1.
		if(!isDataBaseFileCreated) {
			try {
				// Opening the database first makes the helper create the databases directory and
				// an empty file, which the copy then overwrites once it is closed again.
				this.getReadableDatabase().close();
			} catch(SQLiteException exc) {
				if(DEBUG)
					Log.d(TAG, "Exception in getting readable data base.");
			}
			copyDataBase();
		}
	}
	
	
	/**	This method copies database file from assets folder in our package to its package in user space of device.
	 * 	Database copy will execute only once.
	 */
	private void copyDataBase() {
		InputStream input = null;
		OutputStream output = null;
		
		String outputFileName = DATABASE_PATH + Constants.DATABASE_NAME;

		try {
			input = this.context.getAssets().open(Constants.DATABASE_NAME);
		} catch (IOException e) {
			if(DEBUG)
				Log.d(TAG, "Problem in opening data base file from assests folder.");
			e.printStackTrace();
		}

		File outputFile = null;
		try {
			outputFile = new File(outputFileName);
		} catch(NullPointerException e) {
			if(DEBUG)
				Log.d(TAG, "File path is null.");
		}
		
		try {
			output = new FileOutputStream(outputFile);
		} catch (FileNotFoundException e) {
			if(DEBUG)
				Log.d(TAG, "Problem in opening output file.");
			e.printStackTrace();
		}
		
		// Copies in 1 KB chunks and stops when read returns -1 at end of stream.
		byte[] buffer = new byte[1024];
		int amountRead = -1;
		// Cleared when a read or write fails, so that a partial copy is not marked as done.
		boolean copied = true;
		try {
			while((amountRead = input.read(buffer)) > 0) {
				try {
				output.write(buffer, 0, amountRead);
				} catch(IOException e) {
					if(DEBUG)
						Log.d(TAG, "Problem in writing in output file.");
					e.printStackTrace();
					copied = false;
				} catch(NullPointerException e) {
					if(DEBUG)
						Log.d(TAG, "NullPointerException while copying database.");
					if(output == null) {
						if(DEBUG)
							Log.d(TAG, "Output stream is null.");
					} else {
						if(DEBUG)
							Log.d(TAG, "Output stream is not null.");
					}
				}
			}
		} catch (IOException e) {
			if(DEBUG)
				Log.d(TAG, "Problem in reading from input file.");
			e.printStackTrace();
			copied = false;
		}
		
		try 
		{
			// If input or output is null, this throws NullPointerException before the flag is
			// written, so the copy is tried again on the next run.
			output.flush();
			output.close();
			input.close();
			
			/** Setting preference for the database file so that next time
			 * when app would run than this function will not be called.*/		
			SharedPreferences sharedPref = this.context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();

			editor.putInt(Constants.DATABASE_FILE_CREATED, copied ? 1 : 0);
			editor.commit();
		}catch(IOException e) {
			if(DEBUG)
				Log.d(TAG, "Problem in closing streams.");
			e.printStackTrace();
		} catch(NullPointerException e) {
			if(DEBUG)
				Log.d(TAG, "NullPointerException while flushing out output stream.");
			e.printStackTrace();
		}
	}
	

	/** This method will check application preference for data base file if that exists 
	 *  return true, if does not exists then returns false.
	 *
	 */
	private boolean isDataBaseExists() {
		boolean isDataBaseExists = true;
		String dataBaseFileName = DATABASE_PATH + Constants.DATABASE_NAME;
		File databasefile = new File(dataBaseFileName);
		if(!databasefile.exists()) {
			isDataBaseExists = false;
		}

		// Now we will check for whether database file is created or not
		SharedPreferences sharedPref = this.context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
		int databaseFileCreated = sharedPref.getInt(Constants.DATABASE_FILE_CREATED, 0);

		// Both the file and the flag are required. A flag left after the file was deleted still
		// triggers a fresh copy.
		if(isDataBaseExists == true && databaseFileCreated == 1) {
			isDataBaseExists = true;
		} else {
			isDataBaseExists = false;
		}
		return isDataBaseExists;
	}
	
	
	/** This method will return a cursor with latitude and longitude of the capital city
	 *  of the country given by the bst.config.country system property, or null if the
	 *  database is null.
	 */
	public Cursor queryCapital(SQLiteDatabase db) {
		String projections[] = {Constants.COLUMN_NAME_LATITUDE, Constants.COLUMN_NAME_LONGITUDE};
		String selections = Constants.COLUMN_NAME_ID + " = ? ";
		// The country property value is matched against the _id column, so that row's id must
		// equal the property value.
		String selectionsArgs[] = { SystemPropertiesProxy.get(context, "bst.config.country")};
		Cursor c = null;
		
		if(db != null) {
			c = db.query(Constants.TABLE_NAME, projections, selections, selectionsArgs, null, null, null);
		} else {
			if(DEBUG)
				Log.d(TAG, "DataBase is null.");
		}
		
		return c;
	}
	

	/**
	 * Left empty because the schema comes from the copied asset file, not from SQL.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
