// Stand-in for Google Sign-In (a sign-in service, not rebuilt here): the requested options.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {}

        public Builder requestScopes(Scope scope, Scope... more) { return this; }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(); }
    }
}
