/*
 * Turns each activity-recognition intent delivered to this service into one debug log line.
 * onHandleIntent runs on the IntentService worker thread, takes the most probable detected
 * activity out of the intent and passes its type to nombreActividad for a Spanish label, which is
 * logged together with the confidence value.
 */
package ralmetor.pinturasneiraasesor;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives the activity-recognition results that MenuActivity asks for and logs the most
 * probable activity with its confidence.
 */
public class ActivityRecognizedService extends IntentService {

    private static final String TAG = "ActivityRecognition";

    public ActivityRecognizedService() {
        super("ActivityRecognizedService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored, so nothing is logged for them.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity activity = result.getMostProbableActivity();
            Log.d(TAG, nombreActividad(activity.getType()) + ": " + activity.getConfidence());
        }
    }

    /**
     * Any type with no case below, including DetectedActivity.TILTING and UNKNOWN, is labelled
     * "Desconocido".
     */
    private static String nombreActividad(int tipo) {
        switch (tipo) {
            case DetectedActivity.IN_VEHICLE:
                return "En vehiculo";
            case DetectedActivity.ON_BICYCLE:
                return "En bicicleta";
            case DetectedActivity.ON_FOOT:
                return "A pie";
            case DetectedActivity.WALKING:
                return "Caminando";
            case DetectedActivity.RUNNING:
                return "Corriendo";
            case DetectedActivity.STILL:
                return "Quieto";
            default:
                return "Desconocido";
        }
    }
}
