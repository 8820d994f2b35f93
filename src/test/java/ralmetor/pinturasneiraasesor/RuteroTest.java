/*
 * Robolectric tests drive RuteroActivity, where an advisor queues planned visits by tapping client
 * markers and saves them to the server's "Rutero" class. open creates the given number of clients,
 * logs in and reaches the screen from the menu. queue, markers and save then act on its main map,
 * and stored reads the saved rows back from the server. The tests cover the six-stop minimum,
 * reloading a date from the server, date checks on the picker and a failed load.
 */
package ralmetor.pinturasneiraasesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Job 10: the route planner, from the menu item. */
@RunWith(RobolectricTestRunner.class)
public class RuteroTest extends AppTest {

    private Backend.Advisor advisor;
    private RuteroActivity rutero;
    private GoogleMap map;

    private void open(int clientes) throws Exception {
        advisor = Backend.newAdvisor();
        for (int i = 0; i < clientes; i++) {
            // Client i sits i/100 degrees further south, so CLIENTE 3 is at -0.13. Only CLIENTE 0
            // gets true, and it is expected with the cliente_red icon.
            Backend.newCliente(advisor, "CLIENTE " + i, -0.1 - i / 100.0, -78.1, i == 0);
        }
        Backend.logIn(advisor);
        MenuActivity menu = MenuTest.openMenu();
        shadowOf(menu).clickMenuItem(R.id.action_rutero);
        rutero = Backend.next(menu, RuteroActivity.class);
        map = Backend.map(rutero, R.id.gmap);
    }

    private List<Marker> markers(String prefix) {
        List<Marker> found = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Hidden markers are left out, so a client that is already queued no longer matches.
            if (marker.isVisible() && marker.getTitle().startsWith(prefix)) {
                found.add(marker);
            }
        }
        return found;
    }

    private void queue(int stops) {
        for (int i = 0; i < stops; i++) {
            // Always taps the first visible client. A queued client's marker is hidden, so each
            // tap takes the next one.
            map.getOnInfoWindowClickListener().onInfoWindowClick(markers("CLIENTE").get(0));
        }
    }

    private List<JSONObject> stored() throws Exception {
        // Reads from the server rather than the local datastore, so only saved rows count.
        return Backend.find("Rutero", new JSONObject().put("User", advisor.username));
    }

    private void save() throws Exception {
        rutero.findViewById(R.id.btnSave).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Seguro desea guardar esta ruta?", String.valueOf(shadowOf(dialog).getTitle()));
        // Reset so that the wait below only matches a toast shown by this save.
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitUntil("saved", () -> ShadowToast.showedToast("Tu ruta ha sido guardada con Exito."));
    }

    @Test
    public void stopsQueuedFromTheClientsAreSavedAndDrawnBack() throws Exception {
        open(7);
        Backend.waitUntil("clients drawn", () -> markers("CLIENTE").size() == 7);
        assertEquals(R.drawable.cliente_red, markers("CLIENTE 0").get(0).getIcon().getResourceId());
        assertEquals(R.drawable.cliente, markers("CLIENTE 1").get(0).getIcon().getResourceId());

        Marker first = markers("CLIENTE").get(0);
        // Queuing hides the client marker and toasts "Visita a" with its title. It also adds a
        // "Planeado: " marker at the same position, joined by one polyline.
        map.getOnInfoWindowClickListener().onInfoWindowClick(first);
        assertFalse(first.isVisible());
        assertEquals("Visita a " + first.getTitle(), ShadowToast.getTextOfLatestToast());
        Marker planeado = markers("Planeado: ").get(0);
        assertEquals(first.getPosition(), planeado.getPosition());
        assertEquals(1, map.getPolylines().size());
        // Tapping a planned marker's info window queues nothing more.
        map.getOnInfoWindowClickListener().onInfoWindowClick(planeado);
        assertEquals(1, markers("Planeado: ").size());

        // 1 + 5 = 6 stops, which is enough to save.
        queue(5);
        save();
        List<JSONObject> rows = stored();
        // Each stop becomes one row, dated today in dd-MM-yyyy form.
        assertEquals(6, rows.size());
        String fecha = new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date());
        for (JSONObject row : rows) {
            assertTrue(row.getString("Cliente").startsWith("Visita a CLIENTE "));
            assertEquals(fecha, row.getString("checkIn_Fecha"));
        }
        assertEquals(6, markers("Planeado: Visita a ").size());
        assertTrue(markers("CLIENTE").isEmpty());
        // A stop drawn back from the save is not queued again.
        map.getOnInfoWindowClickListener().onInfoWindowClick(markers("Planeado: Visita a ").get(0));
        assertFalse(rutero.findViewById(R.id.btnSave).isClickable());
    }

    @Test
    public void fewerThanSixStopsOnlyWarn() throws Exception {
        open(6);
        Backend.waitUntil("clients drawn", () -> markers("CLIENTE").size() == 6);
        // Five stops is one short of the minimum. The save only shows the warning, and after 500
        // ms the server still holds no row.
        queue(5);
        rutero.findViewById(R.id.btnSave).performClick();
        assertEquals("Debe cumplir un minimo de 6 visitas diarias",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        Backend.settle(500);
        assertTrue(stored().isEmpty());
    }

    @Test
    public void aStoredRouteIsDrawnWithTheOtherClientsAndSavedTogetherWithANewStop() throws Exception {
        open(8);
        Backend.waitUntil("clients drawn", () -> markers("CLIENTE").size() == 8);
        // Eight clients are created and six of them saved.
        queue(6);
        save();

        // Reloaded: the stored stops, and only the clients that are not at a stop.
        shadowOf(rutero).clickMenuItem(R.id.action_search);
        // The reload from the server shows 6 stops plus the 8 - 6 = 2 clients that are not at a
        // stop. Save stays unclickable until a stop is added.
        Backend.waitUntil("route drawn", () -> markers("Planeado: ").size() == 6 && markers("CLIENTE").size() == 2);
        Button save = rutero.findViewById(R.id.btnSave);
        assertFalse(save.isClickable());

        queue(1);
        assertTrue(save.isClickable());
        save();
        // Saving with the seventh stop leaves 7 rows, not 6 + 7, so stored stops are not written
        // again.
        assertEquals(7, stored().size());

        // A long press on the map reloads the date.
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(0, 0));
        // The reload shows 7 stops and the 8 - 7 = 1 remaining client.
        Backend.waitUntil("reloaded", () -> markers("Planeado: ").size() == 7 && markers("CLIENTE").size() == 1);

        // Removed on the server, the route no longer counts towards a new one for the date.
        for (JSONObject row : stored()) {
            // Rows are deleted through the REST API, outside the screen.
            Backend.rest("DELETE", "classes/Rutero/" + row.getString("objectId"), null);
        }
        shadowOf(rutero).clickMenuItem(R.id.action_search);
        Backend.waitUntil("empty date", () -> markers("CLIENTE").size() == 8 && markers("Planeado: ").isEmpty());
        // Five new stops fall short of six, which shows the deleted rows no longer count for the
        // date.
        queue(5);
        save.performClick();
        assertEquals("Debe cumplir un minimo de 6 visitas diarias", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void aFailedLoadStopsTheSpinnerAndSaysWhy() throws Exception {
        advisor = Backend.newAdvisor();
        Backend.logIn(advisor);
        // With the sessions revoked, the screen's load fails as soon as it is built.
        Backend.revokeSessions(advisor);
        rutero = Robolectric.buildActivity(RuteroActivity.class).setup().get();
        Backend.waitUntil("error shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No se pudo cargar el rutero"));
        assertEquals(View.GONE, rutero.findViewById(R.id.progressBar1).getVisibility());
    }

    @Test
    public void aPastDateOrAnotherYearIsRefusedAndTheSearchDropsUnsavedStops() throws Exception {
        open(6);
        Backend.waitUntil("clients drawn", () -> markers("CLIENTE").size() == 6);
        DatePicker picker = rutero.findViewById(R.id.dPicker);
        Button save = rutero.findViewById(R.id.btnSave);
        queue(5);
        // Tries yesterday, then the same day next year. Each date is refused with anio_equivocado
        // and disables save, and a client tap then queues nothing.
        for (int[] change : new int[][]{{Calendar.DATE, -1}, {Calendar.YEAR, 1}}) {
            Calendar date = Calendar.getInstance();
            date.add(change[0], change[1]);
            picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            assertEquals(rutero.getString(R.string.anio_equivocado), ShadowToast.getTextOfLatestToast());
            assertFalse(save.isClickable());
            // A client marker queues no stop for a refused date.
            queue(1);
            assertFalse(save.isClickable());
        }

        // A date change drops the stops queued for the date before.
        Calendar today = Calendar.getInstance();
        // Back on today the screen reloads and shows all six clients, dropping the five queued
        // earlier. One new stop alone then still gets the warning.
        picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        Backend.waitUntil("today reloaded", () -> markers("CLIENTE").size() == 6);
        queue(1);
        save.performClick();
        assertEquals("Debe cumplir un minimo de 6 visitas diarias", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        queue(5);
        // Search also reloads the date, dropping the 1 + 5 = 6 queued stops, so save warns again.
        shadowOf(rutero).clickMenuItem(R.id.action_search);
        Backend.waitUntil("reloaded", () -> markers("CLIENTE").size() == 6 && markers("Planeado: ").isEmpty());
        rutero.findViewById(R.id.btnSave).performClick();
        assertEquals("Debe cumplir un minimo de 6 visitas diarias",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }
}
