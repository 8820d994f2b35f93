/*
 * Drives the client-registration screen end to end with Robolectric against the Parse backend
 * reached through Backend. Each test creates a fresh advisor and logs it in. It opens the menu and
 * waits until the menu's sync has pinned that advisor's clients to the local datastore, then
 * clicks through to ClienteActivity. The tests set GPS fixes, fill the four form fields and press
 * register. They then check the map markers, toasts, dialogs and the Clientes rows the server
 * holds for the advisor. Each test assigns advisor first, because open and clientes both read it.
 */
package ralmetor.pinturasneiraasesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseQuery;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 8: register a new client, from the menu's button. */
@RunWith(RobolectricTestRunner.class)
public class ClienteTest extends AppTest {

    /**
     * Assigned at the top of every test. open logs this advisor in, and clientes filters server
     * rows by its username, so a test that calls either before assigning it fails on a null
     * reference.
     */
    private Backend.Advisor advisor;

    /** The client screen of a logged-in advisor with a location permission, once the menu's sync has pinned its clients. */
    private ClienteActivity open(int pinned) throws Exception {
        Backend.logIn(advisor);
        Backend.grantLocation();
        MenuActivity menu = MenuTest.openMenu();
        // pinned must equal every Clientes row the test created for this advisor, whatever its
        // zone. The load-button test passes 3 for two rows in its zone plus one in OTRA. Any other
        // number makes this wait fail instead of letting the screen open with the clients in
        // place.
        Backend.waitUntil("clients pinned", () -> ParseQuery.getQuery("Clientes").fromLocalDatastore().count() == pinned);
        menu.findViewById(R.id.btnnuevocliente).performClick();
        // Returns the ClienteActivity that the button click started from the menu.
        return Backend.next(menu, ClienteActivity.class);
    }

    /**
     * Sets the form fields in screen order. An empty string leaves a field blank, which the
     * empty-fields test relies on to trigger validation.
     */
    private static void fill(ClienteActivity screen, String nombre, String direccion, String telefono, String contacto) {
        ((EditText) screen.findViewById(R.id.etCliente)).setText(nombre);
        ((EditText) screen.findViewById(R.id.etDirCliente)).setText(direccion);
        ((EditText) screen.findViewById(R.id.etTeleClient)).setText(telefono);
        ((EditText) screen.findViewById(R.id.etContacto)).setText(contacto);
    }



    /**
     * Reads the server, not the local datastore, so it counts only clients that were actually
     * uploaded for this advisor.
     */
    private List<JSONObject> clientes() throws Exception {
        return Backend.find("Clientes", new JSONObject().put("Asesor", advisor.username));
    }

    @Test
    public void aNewClientFollowsTheFixIsSavedAndTheNextStepDialogLeadsOn() throws Exception {
        advisor = Backend.newAdvisor();
        // The fix is set before the screen opens, so the first marker lands on it.
        Backend.fix(-0.15, -78.45);
        ClienteActivity screen = open(0);
        GoogleMap map = Backend.map(screen, R.id.gmap);
        String titulo = screen.getString(R.string.cliente_tittle);

        Backend.waitUntil("client marker", () -> !map.getMarkers().isEmpty());
        assertEquals(new LatLng(-0.15, -78.45), map.getMarkers().get(0).getPosition());
        // A second fix moves the one existing marker rather than adding one, which is why index 0
        // is read again after idling.
        Backend.fix(-0.16, -78.46);
        Backend.idle();
        Marker marker = map.getMarkers().get(0);
        assertEquals(titulo, marker.getTitle());
        assertEquals(new LatLng(-0.16, -78.46), marker.getPosition());

        // Lowercase input on purpose: the saved row is expected in upper case, while the phone
        // digits are unchanged.
        fill(screen, "ferreteria sur", "av sur 1", "022222", "juan");
        screen.findViewById(R.id.btnRegistrar).performClick();
        // The success dialog and the saved toast come straight from the click, while the upload is
        // awaited separately below.
        AlertDialog siguiente = Backend.dialogTitled(screen.getString(R.string.cliente_exito));
        assertEquals(screen.getString(R.string.cliente_guardado), ShadowToast.getTextOfLatestToast());
        Backend.waitUntil("client on the server", () -> clientes().size() == 1);
        JSONObject row = clientes().get(0);
        assertEquals("FERRETERIA SUR", row.getString("Nombre"));
        assertEquals("AV SUR 1", row.getString("Direccion"));
        assertEquals("022222", row.getString("Telefono"));
        assertEquals("JUAN", row.getString("Contacto"));
        // The latitude saved is the latest fix, -0.16, not the -0.15 the marker started at.
        assertEquals(-0.16, row.getJSONObject("Ubicacion").getDouble("latitude"), 1e-9);
        assertFalse(row.getBoolean("CodigoRojo"));
        // Zona is taken from the advisor's ciudad, and a new client is saved with CodigoRojo
        // false.
        assertEquals(advisor.ciudad, row.getString("Zona"));

        // The positive button of the next-step dialog goes on to RegistroActivity.
        Backend.click(siguiente, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Backend.started(screen, RegistroActivity.class));
    }

    @Test
    public void theNextStepDialogOpensTheMenuOrClearsTheForm() throws Exception {
        advisor = Backend.newAdvisor();
        ClienteActivity screen = open(0);
        fill(screen, "A", "B", "C", "D");
        // siguienteActividad is called directly with arbitrary titles, so each dialog can be found
        // by its own title rather than by the success string.
        screen.siguienteActividad("Listo", "¿Y ahora?", R.drawable.thumb_up);
        Backend.click(Backend.dialogTitled("Listo"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Backend.started(screen, MenuActivity.class));

        screen.siguienteActividad("Otra vez", "¿Y ahora?", R.drawable.thumb_up);
        // The neutral button empties the form. Only the first and last fields are checked, after
        // fill put text in all four.
        Backend.click(Backend.dialogTitled("Otra vez"), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", ((EditText) screen.findViewById(R.id.etCliente)).getText().toString());
        assertEquals("", ((EditText) screen.findViewById(R.id.etContacto)).getText().toString());
    }

    @Test
    public void aMatchAsksAndEachAnswerDoesWhatItSays() throws Exception {
        advisor = Backend.newAdvisor();
        // The existing client sits at -0.10 and the fix at -0.1005, so Reubicar has a visible move
        // to make. The phone is read back from the server because newCliente chooses it.
        String norte = Backend.newCliente(advisor, "FERRETERIA NORTE", -0.10, -78.40, false);
        String telefonoNorte = Backend.get("Clientes", norte).getString("Telefono");
        Backend.fix(-0.1005, -78.4005);
        ClienteActivity screen = open(1);
        Backend.waitUntil("client marker", () -> !Backend.map(screen, R.id.gmap).getMarkers().isEmpty());
        String coincidencia = "Una coincidencia ha sido encontrada";

        // Same phone, other name: the match dialog. Cancelar saves nothing.
        fill(screen, "pintureria central", "calle 5", telefonoNorte, "ana");
        screen.findViewById(R.id.btnRegistrar).performClick();
        Backend.click(Backend.dialogTitled(coincidencia), AlertDialog.BUTTON_NEGATIVE);
        // Gives any background save time to land, so that a count still at 1 proves Cancelar added
        // nothing.
        Backend.settle(1000);
        assertEquals(1, clientes().size());

        // Reubicar moves the match here, pinned and on the server, and saves nothing new.
        screen.findViewById(R.id.btnRegistrar).performClick();
        Backend.click(Backend.dialogTitled(coincidencia), AlertDialog.BUTTON_NEUTRAL);
        Backend.waitUntil("match moved", () -> Backend.get("Clientes", norte).getJSONObject("Ubicacion").getDouble("latitude") == -0.1005);
        // The pinned local copy is moved as well as the server row.
        assertEquals(-0.1005, ParseQuery.getQuery("Clientes").fromLocalDatastore().get(norte).getParseGeoPoint("Ubicacion").getLatitude(), 1e-9);
        assertEquals(1, clientes().size());

        // Registrar saves it as a new client all the same.
        screen.findViewById(R.id.btnRegistrar).performClick();
        Backend.click(Backend.dialogTitled(coincidencia), AlertDialog.BUTTON_POSITIVE);
        Backend.waitUntil("second client", () -> clientes().size() == 2);

        // No field in common: saved without asking.
        ShadowAlertDialog.reset();
        fill(screen, "otro cliente", "otra calle", "0999", "pedro");
        screen.findViewById(R.id.btnRegistrar).performClick();
        Backend.dialogTitled(screen.getString(R.string.cliente_exito));
        Backend.waitUntil("third client", () -> clientes().size() == 3);
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsSaved() throws Exception {
        advisor = Backend.newAdvisor();
        ClienteActivity screen = open(0);
        fill(screen, "", "", "", "");
        screen.findViewById(R.id.btnRegistrar).performClick();

        String required = "Debes llenar este campo";
        // All four fields carry the same required-field error after one click.
        for (int id : new int[]{R.id.etCliente, R.id.etDirCliente, R.id.etTeleClient, R.id.etContacto}) {
            assertEquals(required, String.valueOf(((EditText) screen.findViewById(id)).getError()));
        }
        // Focus ends on etContacto, the last of the four fields.
        assertTrue(screen.findViewById(R.id.etContacto).hasFocus());
        Backend.settle(1000);
        assertFalse(ShadowToast.showedToast(screen.getString(R.string.cliente_guardado)));
        assertTrue(clientes().isEmpty());

        // Filled in before the first fix: not saved either.
        fill(screen, "sin ubicacion", "calle 1", "0222", "ana");
        screen.findViewById(R.id.btnRegistrar).performClick();
        assertEquals("Aun no hemos ubicado el cliente en el mapa", ShadowToast.getTextOfLatestToast());
        Backend.settle(1000);
        assertTrue(clientes().isEmpty());
    }

    @Test
    public void theLoadButtonShowsOneMarkerPerPinnedClientOfTheZone() throws Exception {
        advisor = Backend.newAdvisor();
        Backend.newCliente(advisor, "UNO", -0.1, -78.1, false);
        Backend.newCliente(advisor, "ROJO", -0.2, -78.2, true);
        // LEJOS is in zone OTRA and has no CodigoRojo. It is pinned, so it is counted by open(3),
        // but it must not get a marker.
        Backend.create("Clientes", new JSONObject().put("Nombre", "LEJOS").put("Direccion", "X").put("Telefono", "1")
                .put("Contacto", "Y").put("Ubicacion", Backend.geo(-1, -79)).put("Asesor", advisor.username).put("Zona", "OTRA"));
        ClienteActivity screen = open(3);
        GoogleMap map = Backend.map(screen, R.id.gmap);
        screen.findViewById(R.id.btnLoadClientes).performClick();

        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
            // A client saved with CodigoRojo true gets the red icon, and every other client gets
            // the plain one.
            if ("ROJO".equals(marker.getTitle())) {
                assertEquals(R.drawable.cliente_red, marker.getIcon().getResourceId());
            } else {
                assertEquals(R.drawable.cliente, marker.getIcon().getResourceId());
            }
        }
        // The titles are sorted because marker order is not part of what is checked; only the set
        // ROJO and UNO is.
        titles.sort(null);
        assertEquals(List.of("ROJO", "UNO"), titles);
    }

    @Test
    public void withoutPermissionItAsksFineThenCoarseAndRecreatesOrExplains() throws Exception {
        advisor = Backend.newAdvisor();
        Backend.logIn(advisor);
        // Location is not granted here, so setting up the activity makes it request fine location
        // first.
        ActivityController<ClienteActivity> controller = Robolectric.buildActivity(ClienteActivity.class).setup();
        ClienteActivity screen = controller.get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        // The same request code is reused for each simulated answer below.
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Denying fine location leads to a coarse request, and denying coarse as well shows the
        // permissions dialog.
        screen.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(Backend.dialogTitled(screen.getString(R.string.permisos_tittle)));

        Backend.grantLocation();
        screen.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Backend.idle();
        // Once coarse is granted the activity is recreated, so the controller now holds a
        // different instance than screen.
        assertNotSame(screen, controller.get());
    }

    @Test
    public void theGpsOffDialogShowsWhenTheGpsIsOff() throws Exception {
        advisor = Backend.newAdvisor();
        Backend.logIn(advisor);
        Backend.grantLocation();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is turned off before setup so the screen finds it disabled when it
        // starts.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ClienteActivity screen = Robolectric.buildActivity(ClienteActivity.class).setup().get();
        assertNotNull(Backend.dialogTitled(screen.getString(R.string.gps_apagado)));
    }
}
