/*
 * Stand-in for Google Play services' ConnectionResult (no registry serves Play services):
 * only the result codes that this app and the stand-in use.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
