// Stand-in for Google Play services auth (com.google.android.gms.auth.api.signin.GoogleSignInApi):
// the sign-in calls reached through Auth.GoogleSignInApi.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GoogleSignInApi {

    Intent getSignInIntent(GoogleApiClient client);

    PendingResult<Status> signOut(GoogleApiClient client);
}
