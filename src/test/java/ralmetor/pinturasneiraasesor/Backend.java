package ralmetor.pinturasneiraasesor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * What the job tests share: rows made on the backend of stubs/backend with its master key (as the
 * company's other tools make them), an advisor logged in as the login screen leaves one, and
 * waiting for Parse callbacks by idling the main looper, with a bound.
 */
final class Backend {
    static final String SERVER = "http://127.0.0.1:1337/parse/";
    static final String PASSWORD = "clave123";
    /** A 1x1 PNG, the profile photo. */
    static final byte[] FOTO = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);

    private Backend() {
    }

    /** An advisor account with its Usuario row. */
    static final class Advisor {
        String username;
        String email;
        String userId;
        String usuarioId;
        String ciudad;
    }

    static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    static String today() {
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    }

    static JSONObject geo(double latitude, double longitude) throws Exception {
        return new JSONObject().put("__type", "GeoPoint").put("latitude", latitude).put("longitude", longitude);
    }

    static JSONObject userPointer(String userId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", userId);
    }

    static JSONObject rest(String method, String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "asesorAppId");
        connection.setRequestProperty("X-Parse-Master-Key", "asesorMasterKey");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        in.transferTo(text);
        String answer = text.toString(StandardCharsets.UTF_8.name());
        if (code >= 400) {
            throw new IllegalStateException(method + " " + path + ": " + code + " " + answer);
        }
        return new JSONObject(answer);
    }

    static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        return rest(method, path, "application/json", body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Creates a row with the master key and answers its objectId. */
    static String create(String className, JSONObject fields) throws Exception {
        return rest("POST", "classes/" + className, fields).getString("objectId");
    }

    static List<JSONObject> find(String className, JSONObject where) throws Exception {
        JSONArray results = rest("GET", "classes/" + className + "?limit=1000&where="
                + URLEncoder.encode(where.toString(), "UTF-8"), null).getJSONArray("results");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            rows.add(results.getJSONObject(i));
        }
        return rows;
    }

    static JSONObject get(String className, String objectId) throws Exception {
        return rest("GET", "classes/" + className + "/" + objectId, null);
    }

    /** An account and its Usuario row, as the company's tools make them (state ACTIVO). */
    static Advisor newAdvisor() throws Exception {
        Advisor advisor = new Advisor();
        advisor.username = unique("asesor");
        advisor.email = advisor.username + "@example.com";
        advisor.ciudad = unique("Zona");
        advisor.userId = rest("POST", "users", new JSONObject().put("username", advisor.username)
                .put("password", PASSWORD).put("email", advisor.email)).getString("objectId");
        String foto = rest("POST", "files/foto.png", "image/png", FOTO).getString("name");
        advisor.usuarioId = create("Usuario", new JSONObject().put("nombre", advisor.username)
                .put("Ciudad", advisor.ciudad).put("domicilio", "Av. Amazonas 123").put("telfono", "0991234567")
                .put("Email", advisor.email).put("Estado", "ACTIVO")
                .put("foto", new JSONObject().put("__type", "File").put("name", foto)));
        return advisor;
    }

    /** Logs the advisor in and keeps what the login screen keeps in the "MiUnidad" preferences. */
    static void logIn(Advisor advisor) throws ParseException {
        ParseUser.logIn(advisor.username, PASSWORD);
        RuntimeEnvironment.getApplication().getSharedPreferences("MiUnidad", 0).edit()
                .putString("ObjectId", advisor.usuarioId).putString("Usuario", advisor.username)
                .putString("Zona", advisor.ciudad).commit();
    }

    /** A client of the advisor on the server. */
    static String newCliente(Advisor advisor, String nombre, double latitude, double longitude, boolean codigoRojo) throws Exception {
        return create("Clientes", new JSONObject().put("Nombre", nombre).put("Direccion", "CALLE " + nombre)
                .put("Telefono", "02" + Math.abs(nombre.hashCode() % 1000000)).put("Contacto", "CONTACTO " + nombre)
                .put("Ubicacion", geo(latitude, longitude)).put("CodigoRojo", codigoRojo)
                .put("Asesor", advisor.username).put("Zona", advisor.ciudad));
    }

    /** Ends the advisor's sessions on the server, as an administrator would. */
    static void revokeSessions(Advisor advisor) throws Exception {
        for (JSONObject session : find("_Session", new JSONObject().put("user", userPointer(advisor.userId)))) {
            rest("DELETE", "classes/_Session/" + session.getString("objectId"), null);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, failing after 30 s. */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
            Thread.sleep(25);
        }
    }

    /** Idles the main looper until Parse and AsyncTask have nothing left to run (at most 20 s). */
    static void quiet() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        int calm = 0;
        while (calm < 4 && System.currentTimeMillis() < end) {
            idle();
            boolean busy = com.parse.ParseTestAccess.busy() || com.parse.ParseTestAccess.busy(android.os.AsyncTask.THREAD_POOL_EXECUTOR)
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            calm = busy ? 0 : calm + 1;
            Thread.sleep(30);
        }
    }

    /** Idles the main looper for a while, for callbacks that should not come. */
    static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(25);
        }
    }

    /** Whether the activity has started the given one (Android's own screens, such as the permission prompt, are skipped). */
    static boolean started(Activity from, Class<? extends Activity> expected) {
        return startedIntent(from, expected) != null;
    }

    private static Intent startedIntent(Activity from, Class<? extends Activity> expected) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && expected.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The activity the given one starts, created and resumed as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        Intent[] intent = new Intent[1];
        waitUntil(expected.getSimpleName() + " started", () -> (intent[0] = startedIntent(from, expected)) != null);
        return Robolectric.buildActivity(expected, intent[0]).setup().get();
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A new GPS fix on the device, past the location requests' 10 s interval. */
    static void fix(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        Context context = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    /** The showing dialog with the given title, once it shows. */
    static android.app.AlertDialog dialogTitled(String title) throws Exception {
        android.app.AlertDialog[] found = new android.app.AlertDialog[1];
        waitUntil("dialog " + title, () -> {
            android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                found[0] = dialog;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A tap on one of the dialog's buttons. */
    static void click(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** The map of the MapFragment with the given id. */
    static GoogleMap map(Activity activity, int id) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(id)).getMapAsync(googleMap -> map[0] = googleMap);
        waitUntil("map", () -> map[0] != null);
        return map[0];
    }
}
