// Stand-in for Google Play services auth (com.google.android.gms.auth.api.Auth): the Google sign-in
// API handle and its entry points, answered on this device without Google Play services.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(client.getContext(), SignInHubActivity.class);
        }

        // No account is remembered between sign-ins (each one asks for it), so signing out has
        // nothing to clear and always succeeds.
        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }
    };

    private Auth() {
    }
}
