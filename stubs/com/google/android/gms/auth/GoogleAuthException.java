// Stand-in for Google Play services auth (com.google.android.gms.auth.GoogleAuthException): what
// GoogleAuthUtil.getToken declares when no token can be had.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
}
