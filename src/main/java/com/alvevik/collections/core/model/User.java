/*
 * Represents a user record stored through Firebase, with unknown properties ignored on read.
 * Static helpers encode emails into text with no dots and pick the best display name for a
 * Firebase user.
 */
package com.alvevik.collections.core.model;

import android.net.Uri;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Date;

/**
 *  A user
 */
@com.google.firebase.database.IgnoreExtraProperties
public class User {
    private String encodedEmail;
    private String username;
    private String email;
    private String created;
    private String lastUsed;

    public User() {}

    /**
     * @return unencoded string
     */
    public static String decoded(String encodedString) {
        // Reverses the escaping of encoded, but the lower-casing it applied is not undone.
        return Uri.decode(encodedString);
    }

    /**
     * Encodes the lower-cased string, escaping dots as well.
     * @return encodedString
     */
    public static String encoded(String unencodedString) {
        return Uri.encode(unencodedString.toLowerCase()).replace(".", "%2E");
    }

    public static String getDisplayName() {
        // Uses the currently signed-in user, which is null when signed out, so the fallback text
        // is returned.
        return getDisplayName(FirebaseAuth.getInstance().getCurrentUser());
    }

    public String getCreated() { return created; }
    public String getEmail() { return email; }
    public String getEncodedEmail() { return encodedEmail; }
    public String getLastUsed() { return lastUsed; }
    public String getUsername() { return username; }

    private static String usernameFromEmail(String email) {
        if (email.contains("@")) {
            return email.split("@")[0];
        } else {
            return email;
        }
    }

    public void setLastUsed() { this.lastUsed = new Date().toGMTString(); }

    /**
     * The created and lastUsed fields start with the same GMT time string. encodedEmail is derived
     * from the email given here.
     */
    public User(String username, String email) {
        this.username = username;
        this.email = email;
        this.encodedEmail = encoded(email);
        this.created = new Date().toGMTString();
        this.lastUsed = this.created;
    }

    /**
     * Get the best available name for the current user
     * @return "Who R U?" if not logged, provider name or email
     */
    public static String getDisplayName(FirebaseUser firebaseUser) {
        if (firebaseUser ==null) return "Who R U?";
        String displayName = firebaseUser.getDisplayName();
        if (displayName == null) {
            for (com.google.firebase.auth.UserInfo profile : firebaseUser.getProviderData()) {
                if (profile.getDisplayName() != null) {
                    displayName = profile.getDisplayName();
                    break;
                }
            }
            if (displayName == null) displayName = usernameFromEmail(firebaseUser.getEmail());
        }
        return displayName;
    }
}
