// Stand-in for Google Play services auth (com.google.android.gms.auth.api.signin.GoogleSignInAccount):
// the account the user typed on the stand-in sign-in screen. Its id is a digest of the e-mail and
// its ID token is an unsigned JWT carrying the claims sub, email and name.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class GoogleSignInAccount {

    private final String id;
    private final String idToken;
    private final String email;

    GoogleSignInAccount(String email, String name) {
        this.email = email;
        id = sha1Hex(email.toLowerCase(Locale.ROOT));
        JSONObject claims = new JSONObject();
        try {
            claims.put("sub", id);
            claims.put("email", email);
            claims.put("name", name); // a null name leaves the claim out
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        idToken = base64Url("{\"alg\":\"none\"}") + "." + base64Url(claims.toString()) + ".";
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
