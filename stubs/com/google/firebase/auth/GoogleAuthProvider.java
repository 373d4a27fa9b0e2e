// Stand-in for firebase-auth's GoogleAuthProvider: wraps a Google ID token as a credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    /** The user is read from the ID token's claims alone, so the access token is not kept. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
