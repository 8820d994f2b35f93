/*
 * Drives location tracking and activity recognition under Robolectric. Logging in through the
 * launcher screen starts a location service, and each fix it receives must be written to the
 * advisor's Usuario row until the service is destroyed. Without a location grant, the same service
 * stops itself. Opening the menu registers a PendingIntent with the activity-recognition stub, and
 * a hand-built result sent to ActivityRecognizedService must log the most probable activity.
 */
package ralmetor.pinturasneiraasesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** Jobs 6 and 7: location tracking started at login, and activity recognition from the menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends AppTest {

    @Test
    public void eachFixLandsOnTheAdvisorsRowUntilTheServiceStops() throws Exception {
        Backend.Advisor advisor = Backend.newAdvisor();
        Backend.grantLocation();
        MainActivitys login = Robolectric.buildActivity(MainActivitys.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(advisor.username);
        ((EditText) login.findViewById(R.id.password)).setText(Backend.PASSWORD);
        login.findViewById(R.id.btn_loginIn).performClick();
        Backend.next(login, MenuActivity.class);
        // The service intent the login sent is passed to buildService, so the service sees the
        // same extras, and the controller lets the test destroy the service later.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<MiServicioLoc> service = Robolectric.buildService(MiServicioLoc.class, started).create().startCommand(0, 1);

        Backend.fix(-0.2, -78.5);
        // The row is read only once waitUntil sees Ubicacion on it, so the following reads of that
        // field find it present.
        Backend.waitUntil("fix stored", () -> Backend.get("Usuario", advisor.usuarioId).has("Ubicacion"));
        JSONObject ubicacion = Backend.get("Usuario", advisor.usuarioId).getJSONObject("Ubicacion");
        assertEquals(-0.2, ubicacion.getDouble("latitude"), 1e-9);
        assertEquals(-78.5, ubicacion.getDouble("longitude"), 1e-9);

        // After destroy, a second fix at -0.3 must leave latitude at -0.2. settle(1500) gives a
        // late write time to land, so the check cannot pass just because it ran too early.
        service.destroy();
        Backend.fix(-0.3, -78.6);
        Backend.settle(1500);
        assertEquals(-0.2, Backend.get("Usuario", advisor.usuarioId).getJSONObject("Ubicacion").getDouble("latitude"), 1e-9);
    }

    @Test
    public void withoutALocationPermissionTheServiceStopsItself() {
        // Unlike the first test, no grantLocation call comes first, and the service is started
        // directly with a minTime extra of 1000 rather than through the login.
        MiServicioLoc service = Robolectric.buildService(MiServicioLoc.class,
                new Intent().putExtra("minTime", 1000)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theMenuAsksForActivityUpdatesAndTheServiceLogsTheMostProbable() throws Exception {
        Backend.logIn(Backend.newAdvisor());
        MenuTest.openMenu();
        // The test polls until the activity-recognition stub holds a PendingIntent, then checks
        // that it targets ActivityRecognizedService.
        Backend.waitUntil("updates requested", () -> ActivityRecognition.ActivityRecognitionApi.getPendingIntent() != null);
        PendingIntent pendingIntent = ActivityRecognition.ActivityRecognitionApi.getPendingIntent();
        Intent target = shadowOf(pendingIntent).getSavedIntent();
        assertEquals(ActivityRecognizedService.class.getName(), target.getComponent().getClassName());

        // STILL has 20 and WALKING has 75, so getMostProbableActivity keeps the higher confidence,
        // WALKING at 75, which the service logs as "Caminando: 75".
        Intent result = new Intent(target).putExtra(ActivityRecognitionResult.EXTRA_RESULT, new ActivityRecognitionResult(
                Arrays.asList(new DetectedActivity(DetectedActivity.STILL, 20), new DetectedActivity(DetectedActivity.WALKING, 75)), 0L));
        ActivityRecognizedService service = Robolectric.buildService(ActivityRecognizedService.class, result).create().get();
        // Called on the test thread, so the log entry exists when the next line reads it; get(0)
        // takes the first entry under that tag.
        service.onHandleIntent(result);
        assertEquals("Caminando: 75", ShadowLog.getLogsForTag("ActivityRecognition").get(0).msg);
    }
}
