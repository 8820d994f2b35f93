/*
 * Robolectric tests drive RegistroActivity, where an advisor checks in and out of client visits
 * and lunch, courier, office and bank activities. They check the results in the Parse local
 * datastore, on the two maps, in visit-control broadcasts and in MiServicioLoc starts and stops.
 * Most tests begin with open, which seeds clients on the server, logs in, sets a device position
 * and reaches the screen through the menu. Helpers read state back: gestiones and gestion query
 * "Gestion" rows, markers filters the main map by title prefix, and lastControl and
 * serviceRestarted inspect the application's shadow. The advisor, registro and map fields are
 * reassigned by open and by tests that rebuild the screen, so the helpers always act on the screen
 * opened last.
 */
package ralmetor.pinturasneiraasesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 11: activity registration, check in and check out, from the menu's button. */
@RunWith(RobolectricTestRunner.class)
public class RegistroTest extends AppTest {
    /**
     * Position given to the device in open. The nearby client sits 0.0002 degrees of latitude
     * south of it (about 22 m) and the far one 0.01 degrees south (about 1.1 km). Only the nearby
     * one is expected back from the client search.
     */
    static final double LAT = -0.180;
    static final double LON = -78.470;

    Backend.Advisor advisor;
    /**
     * These are the current screen and its main map. Tests that rebuild the activity reassign
     * both, so that markers and findViewById reach the live instance.
     */
    RegistroActivity registro;
    GoogleMap map;

    /** The screen of an advisor with a location permission and a fix; the menu's sync has pinned its clients. */
    RegistroActivity open(boolean clienteCerca) throws Exception {
        advisor = Backend.newAdvisor();
        // The near client is created only on request. With it the search offers a visit; without
        // it the search ends in "Sin resultados".
        if (clienteCerca) {
            Backend.newCliente(advisor, "FERRETERIA CERCA", LAT - 0.0002, LON, false);
        }
        Backend.newCliente(advisor, "FERRETERIA LEJOS", LAT - 0.01, LON, true);
        Backend.logIn(advisor);
        Backend.grantLocation();
        Backend.fix(LAT, LON);
        MenuActivity menu = MenuTest.openMenu();
        // Each created client gives one pinned row: 2 with the near one, 1 without. Waiting for
        // that count lets the menu's sync finish before RegistroActivity reads the local
        // datastore.
        int pinned = clienteCerca ? 2 : 1;
        Backend.waitUntil("clients pinned", () -> ParseQuery.getQuery("Clientes").fromLocalDatastore().count() == pinned);
        menu.findViewById(R.id.btnnuevaactividad).performClick();
        registro = Backend.next(menu, RegistroActivity.class);
        map = Backend.map(registro, R.id.gmap);
        // Before the first position the check-in buttons only show a toast, so every caller needs
        // location set before registering.
        Backend.waitUntil("location", () -> registro.location != null);
        return registro;
    }

    /**
     * Collects main-map markers whose title starts with the prefix, in map order. Markers without
     * a title are skipped.
     */
    List<Marker> markers(String prefix) {
        List<Marker> found = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle() != null && marker.getTitle().startsWith(prefix)) {
                found.add(marker);
            }
        }
        return found;
    }



    /**
     * Returns all records of the current advisor, oldest first. Index 0 is the visit's main
     * record, and split records follow it.
     */
    List<ParseObject> gestiones() throws ParseException {
        return ParseQuery.getQuery("Gestion").fromLocalDatastore().whereEqualTo("User", advisor.username)
                .orderByAscending("createdAt").find();
    }

    /**
     * Returns the first record whose Gestion equals the value, across all users. getFirst throws
     * ParseException when nothing matches, so callers that may run before the record exists check
     * a count first.
     */
    ParseObject gestion(String gestion) throws ParseException {
        return ParseQuery.getQuery("Gestion").fromLocalDatastore().whereEqualTo("Gestion", gestion).getFirst();
    }

    /** The last visit-control broadcast: its "Controlar" and "Time". */
    static Intent lastControl() {
        // Scans every broadcast sent so far and keeps the last one addressed to
        // ControlVisitasReciever. The result is null when none was sent.
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getComponent() != null && ControlVisitasReciever.class.getName().equals(intent.getComponent().getClassName())) {
                last = intent;
            }
        }
        return last;
    }

    /** Whether the last start of MiServicioLoc is a check-out's restart. */
    static boolean serviceRestarted() {
        Intent intent;
        Intent last = null;
        // getNextStartedService consumes the queue. Each call therefore sees only the starts since
        // the previous call and leaves the queue empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (MiServicioLoc.class.getName().equals(intent.getComponent().getClassName())) {
                last = intent;
            }
        }
        // A missing minTime extra reads as 0 and gives false, as does any value other than 300000.
        return last != null && last.getIntExtra("minTime", 0) == 300000;
    }

    void checkInCliente() throws Exception {
        // This follows the same check-in as the first test, but confirms through the info window
        // instead of a marker tap.
        registro.findViewById(R.id.btnCliente).performClick();
        Backend.waitUntil("client found", () -> !markers("Visita a ").isEmpty());
        map.getOnInfoWindowClickListener().onInfoWindowClick(markers("Visita a ").get(0));
        Backend.click(Backend.dialogTitled("Selecion de Cliente"), AlertDialog.BUTTON_POSITIVE);
        // btnClienteOut turning visible is the sign that the check-in finished.
        Backend.waitUntil("checked in", () -> registro.findViewById(R.id.btnClienteOut).getVisibility() == View.VISIBLE);
    }

    /** Opens the client check-out dialog, types the amounts (null: untouched) and presses Guardar. */
    AlertDialog checkOut(String venta, String cobro, String otro) {
        registro.findViewById(R.id.btnClienteOut).performClick();
        // Lets the click's dialog be created before it is fetched as the latest one.
        Backend.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog, R.id.etVenta, venta);
        type(dialog, R.id.etCobro, cobro);
        type(dialog, R.id.etOtro, otro);
        // Guardar is pressed even with invalid input, so the returned dialog may still be showing,
        // with field errors.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    static void type(AlertDialog dialog, int id, String text) {
        // A null text leaves the field as it is, for example with what an earlier press typed.
        if (text != null) {
            ((EditText) dialog.findViewById(id)).setText(text);
        }
    }

    static String error(AlertDialog dialog, int id) {
        CharSequence error = ((EditText) dialog.findViewById(id)).getError();
        // Returns null when the field carries no error mark.
        return error == null ? null : error.toString();
    }

    @Test
    public void aClientVisitIsCheckedInAndOut() throws Exception {
        open(true);
        registro.findViewById(R.id.btnCliente).performClick();
        Backend.waitUntil("client found", () -> !markers("Visita a ").isEmpty());
        Marker visita = markers("Visita a ").get(0);
        assertEquals("Visita a FERRETERIA CERCA", visita.getTitle());
        assertTrue(visita.isInfoWindowShown());
        // Starting the search stops MiServicioLoc; the check-out restarts it later.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName().endsWith("MiServicioLoc"));

        // Confirmed through the marker.
        map.getOnMarkerClickListener().onMarkerClick(visita);
        Backend.click(Backend.dialogTitled("Selecion de Cliente"), AlertDialog.BUTTON_POSITIVE);
        Backend.waitUntil("checked in", () -> registro.findViewById(R.id.btnClienteOut).getVisibility() == View.VISIBLE);
        // The open record keeps placeholder Gestion and hora_checkOut values until check-out. Its
        // Cliente comes from the marker title, and its tempObjectId has 10 characters.
        ParseObject registrada = gestiones().get(0);
        assertEquals("cliente", registrada.getString("Tipo"));
        assertEquals("*Actividad sin definir", registrada.getString("Gestion"));
        assertEquals("Sin definir", registrada.getString("hora_checkOut"));
        assertEquals("Visita a FERRETERIA CERCA", registrada.getString("Cliente"));
        assertEquals(Backend.today(), registrada.getString("checkIn_Fecha"));
        assertEquals(10, registrada.getString("tempObjectId").length());
        assertTrue(registrada.getString("hora_checkIn").matches("\\d\\d:\\d\\d"));
        // Check-in sends "SI" and the check-in time to the visit control.
        assertEquals("SI", lastControl().getStringExtra("Controlar"));
        assertEquals(registrada.getString("hora_checkIn"), lastControl().getStringExtra("Time"));
        Backend.waitUntil("visit drawn", () -> !markers("*ACTIVIDAD SIN DEFINIR").isEmpty());
        // The open record is drawn titled by its Gestion in upper case, with the out icon.
        assertEquals(R.drawable.cliente_out_marker, markers("*ACTIVIDAD SIN DEFINIR").get(0).getIcon().getResourceId());

        // With only a sale typed, the same record closes as Venta, and the amount gets a "$"
        // prefix.
        AlertDialog dialog = checkOut("150", null, null);
        // The dialog being dismissed marks the save as done.
        Backend.waitUntil("checked out", () -> !dialog.isShowing());
        ParseObject cerrada = gestiones().get(0);
        assertEquals("Venta", cerrada.getString("Gestion"));
        assertEquals("$150", cerrada.getString("Monto_Desc"));
        assertEquals(Backend.today(), cerrada.getString("checkOut_Fecha"));
        assertTrue(cerrada.getString("hora_checkOut").matches("\\d\\d:\\d\\d"));
        // Check-out sends "NO" to the visit control and restarts MiServicioLoc.
        assertEquals("NO", lastControl().getStringExtra("Controlar"));
        assertTrue(serviceRestarted());
        // The closed record is redrawn titled "GESTION: amount", here "VENTA: $150", with the
        // regular client icon.
        Backend.waitUntil("closed visit drawn", () -> !markers("VENTA: $150").isEmpty());
        assertEquals(R.drawable.marker_cliente, markers("VENTA: $150").get(0).getIcon().getResourceId());
    }

    @Test
    public void theAmountRulesMarkFieldsAndSplitRecords() throws Exception {
        open(true);
        checkInCliente();

        // All empty: all three marked. A ticked box with an empty field: that field.
        AlertDialog dialog = checkOut("", "", "");
        // Every failing field gets this same required-field text.
        String required = registro.getString(R.string.error_field_required);
        assertEquals(required, error(dialog, R.id.etVenta));
        assertEquals(required, error(dialog, R.id.etCobro));
        assertEquals(required, error(dialog, R.id.etOtro));
        ((EditText) dialog.findViewById(R.id.etCobro)).setError(null);
        type(dialog, R.id.etVenta, "150");
        ((CheckBox) dialog.findViewById(R.id.cbCobro)).setChecked(true);
        // etCobro's mark was cleared above, so a new mark after this press can only come from the
        // ticked cbCobro with its empty field, even though etVenta is now filled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(required, error(dialog, R.id.etCobro));
        // Waits 300 ms to show that the invalid press neither closes the dialog nor writes the
        // check-out.
        Backend.settle(300);
        assertTrue(dialog.isShowing());
        assertEquals("Sin definir", gestiones().get(0).getString("hora_checkOut"));

        // Two amounts: the main record keeps the sale, an extra record the collection.
        type(dialog, R.id.etCobro, "80");
        ((CheckBox) dialog.findViewById(R.id.cbOtro)).setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With etCobro filled and cbOtro unticked (its field still empty), the press succeeds and
        // splits the visit. The main record becomes Venta $150, and a second record holds Cobro
        // $80 for the same client.
        Backend.waitUntil("two records", () -> gestiones().size() == 2);
        assertEquals("$150", gestion("Venta").getString("Monto_Desc"));
        assertEquals("$80", gestion("Cobro").getString("Monto_Desc"));
        assertEquals("Visita a FERRETERIA CERCA", gestion("Cobro").getString("Cliente"));

        // Three amounts: the collection, plus an "other" record and a sale record.
        checkInCliente();
        // A new check-in adds a third record; typing all three amounts closes it and adds two
        // more, giving 3 + 2 = 5. The test leaves open which record keeps which amount; the two
        // counts below only have to total 2.
        AlertDialog tres = checkOut("200", "90", "muestras");
        Backend.waitUntil("three more records", () -> gestiones().size() == 5);
        assertFalse(tres.isShowing());
        assertEquals(2, ParseQuery.getQuery("Gestion").fromLocalDatastore().whereEqualTo("Monto_Desc", "$200").count()
                + ParseQuery.getQuery("Gestion").fromLocalDatastore().whereEqualTo("Monto_Desc", "$90").count());
        assertEquals("Otro", gestion("Otro").getString("Gestion"));
        // The "other" amount is stored as typed, with no "$".
        assertEquals("muestras", gestion("Otro").getString("Monto_Desc"));

        // Other alone: stored as typed, no "$".
        checkInCliente();
        checkOut(null, null, "reclamo");
        // Finished once a record with Monto_Desc "reclamo" exists.
        Backend.waitUntil("closed", () -> ParseQuery.getQuery("Gestion").fromLocalDatastore().whereEqualTo("Monto_Desc", "reclamo").count() == 1);
    }

    @Test
    public void lunchCourierOfficeAndBankAreCheckedInAndOut() throws Exception {
        open(false);
        // The columns are: Tipo, check-in button id name, check-out button id name, Gestion while
        // open, Gestion after check-out, and open-marker drawable name. The office row appears
        // twice, with the dialog choosing between office and bank.
        String[][] kinds = {
                {"lunch", "btnLunch", "btnLunchOut", "*Lunch", "Lunch", "lunch_out_marker"},
                {"mensajeria", "btnCyber", "btnCyberOut", "*Mensajeria", "Mensajeria", "cyber_out_marker"},
                {"oficina", "btnOficina", "btnOficinaOut", "*Oficina PINTURAS NEIRA", "Oficina PINTURAS NEIRA", "oficina_out_marker"},
                {"oficina", "btnOficina", "btnOficinaOut", "*BANCO", "BANCO", "oficina_out_marker"}};
        for (String[] kind : kinds) {
            // Ids and the drawable are resolved by name at run time. A missing resource name
            // resolves to 0 and fails the lookups below.
            int in = registro.getResources().getIdentifier(kind[1], "id", registro.getPackageName());
            int out = registro.getResources().getIdentifier(kind[2], "id", registro.getPackageName());
            int icon = registro.getResources().getIdentifier(kind[5], "drawable", registro.getPackageName());
            registro.findViewById(in).performClick();
            if (kind[0].equals("oficina")) {
                // The negative answer registers BANCO; the positive one registers the office.
                Backend.click(Backend.dialogTitled("¿Oficina o Banco?"), kind[3].equals("*BANCO") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
            }
            // The count is checked before gestion, so getFirst never runs without a match. The
            // tempObjectId check ties the record to the screen's clientIn.
            Backend.waitUntil(kind[3] + " pinned", () -> ParseQuery.getQuery("Gestion").fromLocalDatastore().whereEqualTo("Gestion", kind[3]).count() == 1
                    && gestion(kind[3]).getString("tempObjectId").equals(registro.clientIn));
            assertEquals(kind[0], gestion(kind[3]).getString("Tipo"));
            assertEquals(View.VISIBLE, registro.findViewById(out).getVisibility());
            // The newest marker belongs to the open record and carries its kind's out icon.
            assertEquals(icon, map.getMarkers().get(map.getMarkers().size() - 1).getIcon().getResourceId());
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName().endsWith("MiServicioLoc"));

            registro.findViewById(out).performClick();
            // Check-out renames Gestion from the starred open value to the plain one, for example
            // "*Lunch" to "Lunch". All the values differ, so each count is 1 within its own pass.
            Backend.waitUntil(kind[4] + " closed", () -> ParseQuery.getQuery("Gestion").fromLocalDatastore().whereEqualTo("Gestion", kind[4]).count() == 1);
            assertEquals(Backend.today(), gestion(kind[4]).getString("checkOut_Fecha"));
            // The closed marker title starts with the upper-case Gestion and a colon, for example
            // "LUNCH:".
            Backend.waitUntil("closed record drawn", () -> markers(kind[4].toUpperCase() + ":").size() == 1);
            assertEquals("NO", lastControl().getStringExtra("Controlar"));
            assertTrue(serviceRestarted());
        }
    }

    @Test
    public void anOpenRecordsMarkerClosesItWhenTappedAndStopsTheVisitControl() throws Exception {
        open(true);
        // Shadow of the alarm service. It shows the alarm being set at check-in and cleared when
        // the visit closes.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        checkInCliente();
        assertNotNull(alarms.getNextScheduledAlarm());
        Backend.waitUntil("open visit drawn", () -> !markers("*ACTIVIDAD SIN DEFINIR").isEmpty());
        // Tapping an open client record's marker opens the check-out dialog rather than a new
        // check-in.
        map.getOnMarkerClickListener().onMarkerClick(markers("*ACTIVIDAD SIN DEFINIR").get(0));
        Backend.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog, R.id.etCobro, "80");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitUntil("visit closed", () -> "Cobro".equals(gestiones().get(0).getString("Gestion")));
        // Closing the visit through the marker also clears the alarm.
        assertNull(alarms.getNextScheduledAlarm());

        registro.findViewById(R.id.btnLunch).performClick();
        Backend.waitUntil("lunch pinned", () -> gestiones().size() == 2);
        // A fresh RegistroActivity has to draw the still-open lunch from stored records. Later
        // lookups go through the new instance and its map.
        RegistroActivity again = org.robolectric.Robolectric.buildActivity(RegistroActivity.class).setup().get();
        registro = again;
        map = Backend.map(again, R.id.gmap);
        Backend.waitUntil("open lunch drawn", () -> !markers("*LUNCH").isEmpty());
        assertEquals(R.drawable.lunch_out_marker, markers("*LUNCH").get(0).getIcon().getResourceId());
        // Tapping an open lunch marker closes it at once, with no dialog: Gestion becomes "Lunch"
        // and hora_checkOut gets a time.
        map.getOnMarkerClickListener().onMarkerClick(markers("*LUNCH").get(0));
        ParseQuery<ParseObject> lunch = ParseQuery.getQuery("Gestion").fromLocalDatastore().whereEqualTo("Tipo", "lunch");
        Backend.waitUntil("lunch closed", () -> "Lunch".equals(lunch.getFirst().getString("Gestion")));
        assertFalse("Sin definir".equals(lunch.getFirst().getString("hora_checkOut")));
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void whileAnActivityIsOpenEveryCheckInIsRefused() throws Exception {
        open(true);
        checkInCliente();
        for (int id : new int[]{R.id.btnLunch, R.id.btnCyber, R.id.btnOficina, R.id.btnCliente}) {
            // Clears earlier dialogs so the lookup below finds the one shown by this press.
            ShadowAlertDialog.reset();
            registro.findViewById(id).performClick();
            AlertDialog refused = Backend.dialogTitled("Tienes actividades abiertas");
            for (int out : new int[]{R.id.btnLunchOut, R.id.btnCyberOut, R.id.btnOficinaOut}) {
                // No refused check-in may reveal a check-out button.
                assertFalse(registro.findViewById(out).getVisibility() == View.VISIBLE);
            }
            if (id == R.id.btnCliente) {
                // Only for the client button, the refusal's positive button opens OpenActivity.
                Backend.click(refused, AlertDialog.BUTTON_POSITIVE);
                assertTrue(Backend.started(registro, OpenActivity.class));
            }
        }
        // Only the original visit record exists after all the refusals.
        assertEquals(1, gestiones().size());
    }

    @Test
    public void beforeTheFirstFixNoCheckInIsRegistered() throws Exception {
        // No Backend.fix call is made before the screen opens, so it starts without a location.
        advisor = Backend.newAdvisor();
        Backend.logIn(advisor);
        Backend.grantLocation();
        ActivityController<RegistroActivity> controller = org.robolectric.Robolectric.buildActivity(RegistroActivity.class).setup();
        registro = controller.get();
        Backend.map(registro, R.id.gmap);
        for (int id : new int[]{R.id.btnLunch, R.id.btnCyber, R.id.btnOficina}) {
            registro.findViewById(id).performClick();
            Backend.idle();
            // Each button answers with gps_message and stays visible, registering nothing.
            assertEquals(registro.getString(R.string.gps_message), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, registro.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, registro.findViewById(R.id.btnLunchOut).getVisibility());
        assertTrue(gestiones().isEmpty());

        // Paused and resumed, the screen still takes the device's next fix.
        controller.pause().resume();
        // The position is sent only after pause and resume. Location being set therefore shows the
        // screen listens again after resuming.
        Backend.fix(LAT, LON);
        Backend.waitUntil("first fix", () -> registro.location != null);
    }

    @Test
    public void theNearbySearchWithoutAClientOffersToLeaveOrRegisterOne() throws Exception {
        // Only the far client exists.
        open(false);
        registro.findViewById(R.id.btnCliente).performClick();
        AlertDialog sinResultados = Backend.dialogTitled("Sin resultados");
        assertTrue(markers("Visita a ").isEmpty());
        // The positive answer sends the advisor to ClienteActivity and finishes this screen.
        Backend.click(sinResultados, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Backend.started(registro, ClienteActivity.class));
        assertTrue(registro.isFinishing());
    }

    @Test
    public void theMapsShowTheZoneClientsTheRouteAndTheGeofence() throws Exception {
        advisor = Backend.newAdvisor();
        // A planned route row for today and a three-point geofence for the advisor are created on
        // the server before login, so the menu's sync can pin the route.
        Backend.create("Rutero", new JSONObject().put("User", advisor.username).put("Cliente", "Visita a UNO")
                .put("checkIn_Fecha", Backend.today()).put("Coord_Actividad", Backend.geo(LAT, LON)));
        JSONArray poligono = new JSONArray().put(Backend.geo(LAT, LON)).put(Backend.geo(LAT - 0.01, LON)).put(Backend.geo(LAT, LON - 0.01));
        Backend.create("GeoFence", new JSONObject().put("user", Backend.userPointer(advisor.userId)).put("poligono", poligono));
        Backend.newCliente(advisor, "UNO", LAT, LON, false);
        Backend.logIn(advisor);
        Backend.grantLocation();
        Backend.fix(LAT, LON);
        MenuActivity menu = MenuTest.openMenu();
        // Waits until both the route and the client are pinned locally, before the screen reads
        // them.
        Backend.waitUntil("route pinned", () -> ParseQuery.getQuery("Rutero").fromLocalDatastore().count() == 1
                && ParseQuery.getQuery("Clientes").fromLocalDatastore().count() == 1);
        menu.findViewById(R.id.btnnuevaactividad).performClick();
        registro = Backend.next(menu, RegistroActivity.class);
        map = Backend.map(registro, R.id.gmap);
        // gmap2 holds the route and the fence; gmap holds the clients and records.
        GoogleMap map2 = Backend.map(registro, R.id.gmap2);
        Backend.waitUntil("route and fence", () -> map2.getMarkers().size() == 1 && map2.getPolygons().size() == 1);
        // Route markers add a "Planeado: " prefix to the stored Cliente.
        assertEquals("Planeado: Visita a UNO", map2.getMarkers().get(0).getTitle());
        assertEquals(3, map2.getPolygons().get(0).getPoints().size());

        ToggleButton zona = registro.findViewById(R.id.btnLoadCustomer);
        // The toggle adds the zone's clients to the main map and removes them again, leaving
        // gmap2's route marker in place.
        zona.setChecked(true);
        Backend.waitUntil("zone clients", () -> markers("UNO").size() == 1);
        zona.setChecked(false);
        assertTrue(markers("UNO").isEmpty());
        assertEquals(1, map2.getMarkers().size());

        // satelite switches between HYBRID and NORMAL. action_rutero switches gmap2's fragment
        // view between INVISIBLE, its starting state, and VISIBLE.
        shadowOf(registro).clickMenuItem(R.id.satelite);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        shadowOf(registro).clickMenuItem(R.id.satelite);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        View route = registro.getFragmentManager().findFragmentById(R.id.gmap2).getView();
        assertEquals(View.INVISIBLE, route.getVisibility());
        shadowOf(registro).clickMenuItem(R.id.action_rutero);
        assertEquals(View.VISIBLE, route.getVisibility());
        shadowOf(registro).clickMenuItem(R.id.action_rutero);
        assertEquals(View.INVISIBLE, route.getVisibility());
    }

    @Test
    public void leavingFollowsTheExitRules() throws Exception {
        open(true);
        // With nothing open, back returns to the menu and finishes.
        registro.onBackPressed();
        assertTrue(Backend.started(registro, MenuActivity.class));
        assertTrue(registro.isFinishing());

        // The screen is rebuilt directly. The login, permission and position set by open still
        // hold, so location gets set.
        registro = org.robolectric.Robolectric.buildActivity(RegistroActivity.class).setup().get();
        map = Backend.map(registro, R.id.gmap);
        Backend.waitUntil("location", () -> registro.location != null);
        registro.findViewById(R.id.btnCliente).performClick();
        Backend.waitUntil("client found", () -> !markers("Visita a ").isEmpty());
        // A client search that shows a visit marker makes back ask for confirmation and keep the
        // screen.
        registro.onBackPressed();
        assertNotNull(Backend.dialogTitled("Confirma..."));
        assertFalse(registro.isFinishing());

        registro = org.robolectric.Robolectric.buildActivity(RegistroActivity.class).setup().get();
        Backend.map(registro, R.id.gmap);
        Backend.waitUntil("location", () -> registro.location != null);
        // With a lunch checked in, back offers a dialog whose positive button reads "Minimizar",
        // and the screen stays open.
        registro.findViewById(R.id.btnLunch).performClick();
        registro.onBackPressed();
        assertEquals("Minimizar", Backend.dialogTitled(".").getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(registro.isFinishing());
    }
}
