/*
 * A stand-in for Google Play services' app indexing Action: Google Play services can't be had
 * here. It keeps the name and app URI that the activity reports.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    final String name;
    final Uri appUri;

    private Action(String name, Uri appUri) {
        this.name = name;
        this.appUri = appUri;
    }

    /**
     * Type and webUrl are dropped, unlike the real Action.
     */
    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(name, appUri);
    }
}
