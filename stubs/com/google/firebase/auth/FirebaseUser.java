// Stand-in for firebase-auth's FirebaseUser: the signed-in user, built from the Google ID token.
package com.google.firebase.auth;

import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final String uid;
    private final String email;
    private final String displayName;
    private final List<UserInfo> providerData;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        // The only provider is Google, whose profile carries the same name.
        UserInfo google = () -> displayName;
        this.providerData = Collections.singletonList(google);
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public List<? extends UserInfo> getProviderData() {
        return providerData;
    }
}
