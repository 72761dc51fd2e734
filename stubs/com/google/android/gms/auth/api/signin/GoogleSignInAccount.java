// Stand-in for Google Sign-In: an account (the stand-in never has one signed in).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    public String getDisplayName() { return null; }
}
