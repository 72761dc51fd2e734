// Stand-in for Google's location request: keeps the values that the location stand-in uses.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    private int numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() { return new LocationRequest(); }

    /**
     * Only setNumUpdates keeps its value; the other setters drop theirs, which the real request
     * stores.
     */
    public LocationRequest setInterval(long millis) { return this; }

    public LocationRequest setFastestInterval(long millis) { return this; }

    public LocationRequest setPriority(int priority) { return this; }

    public LocationRequest setNumUpdates(int n) { numUpdates = n; return this; }

    public LocationRequest setSmallestDisplacement(float meters) { return this; }

    public LocationRequest setExpirationDuration(long millis) { return this; }

    public int getNumUpdates() { return numUpdates; }
}
