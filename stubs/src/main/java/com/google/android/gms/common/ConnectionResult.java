package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: the host app is not here. Only the constant
 * the project reads.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
