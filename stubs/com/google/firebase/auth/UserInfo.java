// Stand-in for firebase-auth's UserInfo: one provider's profile of a user.
package com.google.firebase.auth;

public interface UserInfo {
    String getDisplayName();
}
