/*
 * A Google sign-in screen that exchanges a Google account for a Firebase credential. The button
 * launches the Google sign-in intent under RC_SIGN_IN, and onActivityResult passes the result to
 * handleSignInResult. On success, handleSignInResult disables the button and calls
 * firebaseAuthWithGoogle. When Firebase accepts the credential, the user's "user-collections" path
 * is kept synced, and startMainActivity syncs the user, opens MainActivity with the ID token and
 * finishes. onStart skips all of this when Firebase already has a user, passing an empty token
 * instead. onStop signs out of the Google client only, leaving the Firebase session in place.
 */
package com.alvevik.collections.core;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.LoggingUtils;
import com.alvevik.collections.core.utils.UserUtils;

public class SignInActivity extends BaseActivity implements
        View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "SignInActivity";
    /**
     * Request code for the Google sign-in intent; onActivityResult acts only on results carrying
     * this value.
     */
    private static final int RC_SIGN_IN = 9001;

    private FirebaseAuth auth;

    /* Client used to interact with Google APIs. */
    private GoogleApiClient googleClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        // Configure Google Sign In
        auth = FirebaseAuth.getInstance();

        // Requesting an ID token for the web client id is what makes acct.getIdToken() usable for
        // GoogleAuthProvider.getCredential below.
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder()
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile().build();

        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(this);
        // Auto-manage connects and disconnects the client with this activity's lifecycle and
        // reports failures to onConnectionFailed here.
        clientBuilder.enableAutoManage(this, this);
        clientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
        googleClient = clientBuilder.build();

        // Customize sign-in button.
        SignInButton signInButton = findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        findViewById(R.id.sign_in_button).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Check if user is signed in (non-null) and update UI accordingly.
        FirebaseUser currentUser = auth.getCurrentUser();
        if (currentUser != null) {
            startMainActivity("");
        }
    }

    @Override
    protected void onStop() {
        // Only the Google client is signed out; the Firebase user remains, so the next onStart
        // goes straight to MainActivity.
        if (googleClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                	System.out.println("@@@ User has disconnected");
                }
            });
        }

        super.onStop();
    }


    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

        // Only the ID token is passed; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        Log.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());

                        // If sign in fails, display a message to the user.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "signInWithCredential", task.getException());
                            Toast.makeText(getApplicationContext(), "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                            setSignInInProgress(false);
                        } else {
                            // This branch is the only one that starts MainActivity. A failed
                            // credential sign-in shows a toast, enables the button again and
                            // stays on this screen.
                            FirebaseUser firebaseUser = task.getResult().getUser();
                            String uid = firebaseUser.getUid();
                            FirebaseDatabase database = CollectionManager.getFirebase();
                            DatabaseReference subscribeRef = database.getReference("/user-collections/" + uid);
                            // keepSynced keeps the local cache of the user's collection list
                            // updated even when no listener is attached.
                            subscribeRef.keepSynced(true);
                            Toast.makeText(getApplicationContext(), "Signing in with " + firebaseUser.getEmail(),
                                    Toast.LENGTH_SHORT).show();
                            startMainActivity(acct.getIdToken());
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from the Google sign-in intent.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        // The login event is logged for every result, including failed and null tasks.
        LoggingUtils.logAnalyticsEventWithParam(this, "login", "sign_up_method", "google");
        if (task != null && task.isSuccessful()) {
            Log.d(TAG, "handleSignInResult: " + task.isSuccessful());
            GoogleSignInAccount acct = task.getResult();
            firebaseAuthWithGoogle(acct);
            // The button is disabled after the asynchronous Firebase sign-in has started; it is
            // enabled again only on the failure paths.
            setSignInInProgress(true);
        } else {
            Log.d(TAG, "handleSignInResult: false");
            setSignInInProgress(false);
        }
    }

    private void startMainActivity(String token) {
        // Signed in successfully, show authenticated UI.
        UserUtils.syncCurrentUser();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("token", token);
        startActivity(intent);
        // Finishing removes the sign-in screen from the back stack, so Back from MainActivity does
        // not return here.
        finish();
    }


    // The sign-in button is disabled while a sign-in is in progress.
    private void setSignInInProgress(boolean inProgress) {
        if (inProgress) {
            findViewById(R.id.sign_in_button).setEnabled(false);
        } else {
            findViewById(R.id.sign_in_button).setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores which view was clicked; the sign-in button is the only view registered with this
        // listener.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }


}
