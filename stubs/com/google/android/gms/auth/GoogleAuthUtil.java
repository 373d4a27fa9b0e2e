// Stand-in for Google Play services auth (com.google.android.gms.auth.GoogleAuthUtil), part of
// sign-in: hands out an OAuth access token for the account and scope it is given. The token is
// the account's name and the scope, base64url-encoded, so the same request always gets the same one.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        return Base64.encodeToString((account.name + " " + scope).getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
