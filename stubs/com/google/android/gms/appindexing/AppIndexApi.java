/*
 * A stand-in for Google Play services' AppIndexApi: there is no app index here, so start and end
 * only log the action that they are given.
 */
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndexApi {

    private static final String TAG = "AppIndexApi";

    /**
     * Returns nothing, unlike the real start, which returns a PendingResult.
     */
    public void start(GoogleApiClient client, Action action) {
        Log.i(TAG, "start " + action.name + " " + action.appUri);
    }

    public void end(GoogleApiClient client, Action action) {
        Log.i(TAG, "end " + action.name + " " + action.appUri);
    }
}
