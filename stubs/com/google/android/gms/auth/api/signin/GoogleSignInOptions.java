// Stand-in for Google Play services auth (com.google.android.gms.auth.api.signin.GoogleSignInOptions):
// what a sign-in asks for. The stand-in account always carries the e-mail, the name and an ID
// token and may ask GoogleAuthUtil for any scope's access token, so the options are accepted and
// change nothing.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        public Builder() {
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestProfile() {
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
