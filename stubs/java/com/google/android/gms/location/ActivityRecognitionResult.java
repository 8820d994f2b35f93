/*
 * Stand-in for Google Play services' ActivityRecognitionResult: the activities detected at one
 * time, carried in an Intent extra; the most probable one has the highest confidence.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ActivityRecognitionResult implements Serializable {
    public static final String EXTRA_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final ArrayList<DetectedActivity> activities;

    /**
     * The time argument is dropped here, whereas Play services' result keeps it for getTime().
     */
    public ActivityRecognitionResult(List<DetectedActivity> activities, long time) {
        this.activities = new ArrayList<>(activities);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA_RESULT) instanceof ActivityRecognitionResult;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
    }

    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = new DetectedActivity(DetectedActivity.UNKNOWN, 0);
        for (DetectedActivity activity : activities) {
            if (activity.getConfidence() > best.getConfidence()) {
                best = activity;
            }
        }
        return best;
    }
}
