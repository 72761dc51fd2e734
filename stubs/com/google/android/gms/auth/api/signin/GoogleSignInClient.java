// Stand-in for Google Sign-In: its sign-in screen is not here, so no activity answers the
// intent, and the result comes back cancelled.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
