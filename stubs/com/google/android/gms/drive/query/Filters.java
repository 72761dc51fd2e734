// Stand-in for Google Drive (a sign-in bound service, not rebuilt here): every call fails.
package com.google.android.gms.drive.query;

public class Filters {
    public static Filter eq(SearchableField field, String value) { return new Filter(); }
}
