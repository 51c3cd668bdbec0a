package com.solvero.locationprovider;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 *  This class enables us to receive the location provider intent.
 *
 */
public class BstLocationProviderReceiver extends BroadcastReceiver {
	
		/**
		 * No-arg constructor so the system can create the receiver.
		 */
		public BstLocationProviderReceiver() {}

		/** This method will receive the location provider intent and will start MapsActivity activity
		 * */
		@Override
        public void onReceive(Context context, Intent intent) {
            // getAction() may return null, and calling equals on it would then throw. The literal
            // is compared as the receiver of equals instead.
            if("com.solvero.locationprovider.BST_LOCATION_PROVIDER_INTENT".equals(intent.getAction())) {
				Intent mapsActivityIntent = new Intent();
				// This flag is needed because the activity is started from a receiver context,
				// which has no task of its own.
				mapsActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		mapsActivityIntent.setComponent(new ComponentName("com.solvero.locationprovider",
					"com.solvero.locationprovider.MapsActivity"));
				context.startActivity(mapsActivityIntent);
			}
        }
}
