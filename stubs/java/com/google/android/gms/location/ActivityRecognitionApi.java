/*
 * Stand-in for Google Play services' ActivityRecognitionApi. There is no recognizer here: it
 * keeps the PendingIntent that results would be sent to, and the interval asked for.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class ActivityRecognitionApi {
    private PendingIntent pendingIntent;
    private long detectionIntervalMillis;

    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        this.detectionIntervalMillis = detectionIntervalMillis;
        this.pendingIntent = callbackIntent;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public long getDetectionIntervalMillis() {
        return detectionIntervalMillis;
    }
}
