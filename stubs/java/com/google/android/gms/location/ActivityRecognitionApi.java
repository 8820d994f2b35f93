/*
 * Stand-in for Google Play services' ActivityRecognitionApi. There is no recognizer here: it
 * keeps the PendingIntent that results would be sent to.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class ActivityRecognitionApi {
    private PendingIntent pendingIntent;

    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        this.pendingIntent = callbackIntent;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
