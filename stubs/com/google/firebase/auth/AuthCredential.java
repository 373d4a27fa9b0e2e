// Stand-in for firebase-auth's AuthCredential: the Google ID token a sign-in is made from.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
