/*
 * Drives the client list reached from the menu's Clientes item. After the menu sync pins the
 * advisor's clients, ListaClientes shows the clients of the advisor's zone in a ListView, 20 at a
 * time, and loads more when the list stops scrolling at its end. It also filters by the name typed
 * into etSearch and opens SingleItemView with a map marker for a tapped row. Each load or search
 * installs a new adapter, so the tests detect that one has finished by comparing against the
 * previous adapter instance.
 */
package ralmetor.pinturasneiraasesor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 9: the client list and a client's details, from the menu item. */
@RunWith(RobolectricTestRunner.class)
public class ListaClientesTest extends AppTest {

    /**
     * Reads the text of a row's child view, which must be a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsTwentyLoadsMoreFiltersByNameAndOpensAClient() throws Exception {
        Backend.Advisor advisor = Backend.newAdvisor();
        for (int i = 1; i <= 24; i++) {
            // Builds CLIENTE 01 to CLIENTE 24 with latitudes from -0.101 to -0.124. Together with
            // the red client below, that makes the 25 pinned rows awaited next.
            Backend.newCliente(advisor, String.format("CLIENTE %02d", i), -0.1 - i / 1000.0, -78.1, false);
        }
        Backend.newCliente(advisor, "FERRETERIA ROJA", -0.25, -78.35, true);
        Backend.logIn(advisor);
        MenuActivity menu = MenuTest.openMenu();
        Backend.waitUntil("clients pinned", () -> ParseQuery.getQuery("Clientes").fromLocalDatastore().count() == 25);
        shadowOf(menu).clickMenuItem(R.id.action_clientes);
        ListaClientes lista = Backend.next(menu, ListaClientes.class);
        ListView listview = lista.findViewById(R.id.listview);
        Backend.waitUntil("first page", () -> listview.getAdapter() != null && listview.getAdapter().getCount() == 20);

        // Scrolled to the end: 20 more (all 25).
        listview.setSelection(19);
        Backend.idle();
        shadowOf(listview).getOnScrollListener().onScrollStateChanged(listview, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Backend.waitUntil("next page", () -> listview.getAdapter().getCount() == 25);

        // Typed quickly: the search that finishes first shows its own results, not the next one's.
        EditText buscar = lista.findViewById(R.id.etSearch);
        ListAdapter todos = listview.getAdapter();
        // Two searches start back to back. Upper-cased, CLIENTE 0 matches CLIENTE 01 to CLIENTE
        // 09, which is 9 rows, and ROJA matches only FERRETERIA ROJA.
        buscar.setText("cliente 0");
        buscar.setText("roja");
        // Both searches run out in the background before the main thread takes their results.
        for (int calm = 0; calm < 10; Thread.sleep(20)) {
            calm = ParseTestAccess.busy(AsyncTask.THREAD_POOL_EXECUTOR) ? 0 : calm + 1;
        }
        // Runs main-thread tasks one at a time, at most 100, and stops as soon as the adapter
        // changes, so only the first search result to arrive is applied.
        for (int i = 0; i < 100 && listview.getAdapter() == todos; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // A count of 9 shows that the first result was not replaced by the second search's single
        // row.
        assertEquals(9, listview.getAdapter().getCount());

        // The search upper-cases the text and keeps the names that contain it.
        Backend.waitUntil("search", () -> listview.getAdapter().getCount() == 1);

        // Loading more at the end of the results keeps the name filter.
        ListAdapter filtrado = listview.getAdapter();
        // Triggering the end-of-list load on the filtered list must bring back a new adapter that
        // still holds only the one matching row.
        Backend.idle();
        shadowOf(listview).getOnScrollListener().onScrollStateChanged(listview, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Backend.waitUntil("more loaded", () -> listview.getAdapter() != filtrado);
        assertEquals(1, listview.getAdapter().getCount());
        View row = listview.getAdapter().getView(0, null, listview);
        assertEquals("FERRETERIA ROJA", text(row, R.id.nombre));
        // The address and location follow what newCliente saved. The location shows as latitude,
        // comma, longitude.
        assertEquals("CALLE FERRETERIA ROJA", text(row, R.id.direccion));
        assertEquals("-0.25, -78.35", text(row, R.id.ubicacion));
        assertEquals(R.drawable.cliente_red, shadowOf(((ImageView) row.findViewById(R.id.ivEstado)).getDrawable()).getCreatedFromResId());

        // Tapping the row opens the details with the same name and phone, plus a marker at the
        // client's position.
        row.performClick();
        SingleItemView detalle = Backend.next(lista, SingleItemView.class);
        assertEquals("FERRETERIA ROJA", ((TextView) detalle.findViewById(R.id.nombre)).getText().toString());
        assertEquals(text(row, R.id.telefono), ((TextView) detalle.findViewById(R.id.telefono)).getText().toString());
        Backend.waitUntil("marker", () -> !Backend.map(detalle, R.id.gmap).getMarkers().isEmpty());
        List<Marker> markers = Backend.map(detalle, R.id.gmap).getMarkers();
        assertEquals("FERRETERIA ROJA", markers.get(0).getTitle());
        assertEquals(new LatLng(-0.25, -78.35), markers.get(0).getPosition());
    }

    @Test
    public void onlyTheZonesClientsShowWithTheNormalIcon() throws Exception {
        Backend.Advisor advisor = Backend.newAdvisor();
        Backend.newCliente(advisor, "DE MI ZONA", -0.1, -78.1, false);
        // This row is in zone OTRA with no CodigoRojo. It is pinned, so the wait below counts 2,
        // but the list shows only the client of the advisor's own zone.
        Backend.create("Clientes", new org.json.JSONObject().put("Nombre", "DE OTRA ZONA").put("Direccion", "X")
                .put("Telefono", "1").put("Ubicacion", Backend.geo(-1, -79)).put("Asesor", advisor.username).put("Zona", "OTRA"));
        Backend.logIn(advisor);
        MenuActivity menu = MenuTest.openMenu();
        Backend.waitUntil("clients pinned", () -> ParseQuery.getQuery("Clientes").fromLocalDatastore().count() == 2);
        shadowOf(menu).clickMenuItem(R.id.action_clientes);
        ListaClientes lista = Backend.next(menu, ListaClientes.class);
        ListView listview = lista.findViewById(R.id.listview);
        Backend.waitUntil("list", () -> listview.getAdapter() != null);
        assertEquals(1, listview.getAdapter().getCount());
        View row = listview.getAdapter().getView(0, null, listview);
        assertEquals("DE MI ZONA", text(row, R.id.nombre));
        assertEquals(R.drawable.cliente, shadowOf(((ImageView) row.findViewById(R.id.ivEstado)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aClientWaitingForUploadIsListedAndFoundWithTheOthers() throws Exception {
        Backend.Advisor advisor = Backend.newAdvisor();
        Backend.newCliente(advisor, "FERRETERIA CENTRAL", -0.1, -78.1, false);
        Backend.logIn(advisor);
        MenuActivity menu = MenuTest.openMenu();
        Backend.waitUntil("clients pinned", () -> ParseQuery.getQuery("Clientes").fromLocalDatastore().count() == 1);
        // Registered without a connection: pinned, not yet uploaded, so it has no object id.
        ParseObject nuevo = new ParseObject("Clientes");
        nuevo.put("Nombre", "PINTURAS NUEVAS");
        nuevo.put("Direccion", "CALLE NUEVA");
        nuevo.put("Telefono", "022222222");
        nuevo.put("Ubicacion", new ParseGeoPoint(-0.2, -78.2));
        nuevo.put("CodigoRojo", false);
        nuevo.put("Asesor", advisor.username);
        nuevo.put("Zona", advisor.ciudad);
        nuevo.pin();
        shadowOf(menu).clickMenuItem(R.id.action_clientes);
        ListaClientes lista = Backend.next(menu, ListaClientes.class);
        ListView listview = lista.findViewById(R.id.listview);
        Backend.waitUntil("list", () -> listview.getAdapter() != null);
        assertEquals(2, listview.getAdapter().getCount());

        ListAdapter todos = listview.getAdapter();
        ((EditText) lista.findViewById(R.id.etSearch)).setText("nuevas");
        // The search result arrives as a new adapter, so waiting for the instance to change marks
        // the end of the search.
        Backend.waitUntil("search", () -> listview.getAdapter() != todos);
        assertEquals(1, listview.getAdapter().getCount());
        assertEquals("PINTURAS NUEVAS", text(listview.getAdapter().getView(0, null, listview), R.id.nombre));
    }
}
