// Stand-in for firebase-auth's FirebaseAuth: signs in from the claims of a Google ID token
// (base64url header "." base64url JSON claims "." signature); the user lives in process memory only.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Here the claims are decoded on the device and the task is already complete; Firebase sends
     * the credential to its servers and completes later.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user;
        try {
            String[] parts = credential.idToken.split("\\.");
            byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(json, StandardCharsets.UTF_8));
            String uid = claim(claims, "sub");
            if (uid == null) {
                throw new IllegalArgumentException("ID token has no subject");
            }
            user = new FirebaseUser(uid, claim(claims, "email"), claim(claims, "name"));
        } catch (Exception e) {
            return Tasks.forException(new IllegalArgumentException("Invalid ID token", e));
        }
        currentUser = user;
        AuthResult result = () -> user;
        return Tasks.forResult(result);
    }

    public void signOut() {
        currentUser = null;
    }

    private static String claim(JSONObject claims, String name) {
        return claims.isNull(name) ? null : claims.optString(name);
    }
}
