// Stand-in for Google Play services (com.google.android.gms.common.api.Api): a handle for an API
// that a GoogleApiClient is built with; O is the type of that API's options.
package com.google.android.gms.common.api;

public final class Api<O> {
}
