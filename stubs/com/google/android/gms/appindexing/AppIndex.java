/*
 * A stand-in for Google Play services' app indexing entry point: Google Play services and the
 * app index behind it can't be had here.
 */
package com.google.android.gms.appindexing;

public final class AppIndex {

    /**
     * A plain string, unlike the library's Api object.
     */
    public static final Object API = "AppIndex.API";

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }
}
