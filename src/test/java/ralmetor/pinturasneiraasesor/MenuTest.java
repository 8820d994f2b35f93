/*
 * Drives MenuActivity under Robolectric against the backend reached through Backend. Tests seed
 * server rows or pinned local objects, log an advisor in, open the menu through the login screen,
 * then poll with Backend.waitUntil until the asynchronous queries settle. The checks cover the
 * profile read from the server and then from its pinned Usuario copy, and the work-state switch
 * with the push it sends. They also cover the pie and bar charts with the figures stored back on
 * the Usuario row, error toasts, the Bloqueo notice, menu items and the sync of today's data.
 * State outside the activity is observed through localCount and through the push file read by
 * pushesTo.
 */
package ralmetor.pinturasneiraasesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 4: the menu dashboard, its work state, charts, block check and items. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTest {

    /** Where the backend's stand-in push adapter writes each push. */
    private static final File PUSHES = new File(System.getenv().getOrDefault("ASESOR_RUN_DIR", "/tmp/asesor-backend"), "pushes.txt");

    /**
     * Starts the login screen with its full lifecycle and hands it to Backend.next, which yields
     * the MenuActivity the login leads to; every caller logs the advisor in with Backend.logIn
     * before this call.
     */
    static MenuActivity openMenu() throws Exception {
        MainActivitys login = Robolectric.buildActivity(MainActivitys.class).setup().get();
        return Backend.next(login, MenuActivity.class);
    }

    /**
     * Converts the view's CharSequence to a String so assertions compare plain text.
     */
    private static String text(MenuActivity menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    /**
     * Counts rows of the class pinned in the local datastore without asking the server, which is
     * how tests see what the menu pinned or unpinned.
     */
    private static int localCount(String className) throws Exception {
        return ParseQuery.getQuery(className).fromLocalDatastore().count();
    }

    @Test
    public void theMenuShowsTheProfileFromTheServerThenFromItsPinnedCopy() throws Exception {
        Backend.Advisor advisor = Backend.newAdvisor();
        Backend.newCliente(advisor, "FERRETERIA UNO", -0.18, -78.48, false);
        Backend.logIn(advisor);
        MenuActivity menu = openMenu();

        // The profile image becoming a RoundImage marks the end of the profile load, so the field
        // assertions after it read settled text.
        Backend.waitUntil("profile", () -> ((ImageView) menu.findViewById(R.id.ivBien2)).getDrawable() instanceof RoundImage);
        assertEquals(advisor.username.toUpperCase(), text(menu, R.id.txtNombres));
        assertEquals("Av. Amazonas 123", text(menu, R.id.txtDirec));
        assertEquals("0991234567", text(menu, R.id.txtMovil));
        assertEquals(advisor.email, text(menu, R.id.txtEmail));
        // A checked switch reflects the ACTIVO state, and in that state the new-client button is
        // clickable.
        assertTrue(((Switch) menu.findViewById(R.id.swInOut)).isChecked());
        assertTrue(menu.findViewById(R.id.btnnuevocliente).isClickable());
        // The start runs the sync without dialogs: the advisor's clients are pinned.
        Backend.waitUntil("clients pinned", () -> localCount("Clientes") == 1);
        // The latest dialog is null when none was ever shown, hence the null check before
        // isShowing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The pinned copy says INACTIVO: the next menu reads it, not the server's ACTIVO row.
        Backend.waitUntil("user pinned", () -> localCount("Usuario") > 0);
        // Each pinned Usuario row is rewritten to INACTIVO and pinned again, so the local copy and
        // the server now disagree.
        for (ParseObject usuario : ParseQuery.getQuery("Usuario").fromLocalDatastore().find()) {
            usuario.put("Estado", "INACTIVO");
            usuario.pin();
        }
        // Built directly, without the login screen, so it reads what is pinned; an unchecked
        // switch and both buttons disabled prove the local INACTIVO won over the server's ACTIVO.
        MenuActivity again = Robolectric.buildActivity(MenuActivity.class).setup().get();
        Backend.waitUntil("profile", () -> !text(again, R.id.txtNombres).isEmpty());
        assertFalse(((Switch) again.findViewById(R.id.swInOut)).isChecked());
        assertFalse(again.findViewById(R.id.btnnuevocliente).isClickable());
        assertFalse(again.findViewById(R.id.btnnuevaactividad).isClickable());
    }

    /** The pushes written for the channel, each as the push adapter wrote it. */
    private static List<String> pushesTo(String channel) throws Exception {
        // Stays empty while the file does not exist, so waitUntil keeps polling until the first
        // push is written.
        List<String> pushes = new ArrayList<>();
        if (PUSHES.exists()) {
            // Each push ends with a line holding only a dot, so splitting on newline-dot-newline
            // yields one entry per push.
            for (String push : new String(Files.readAllBytes(PUSHES.toPath()), StandardCharsets.UTF_8).split("\n\\.\n")) {
                // The newline after the channel makes the match exact: a push for Zona12 is not
                // counted as one for Zona1.
                if (push.startsWith("Channels: " + channel + "\n")) {
                    pushes.add(push);
                }
            }
        }
        return pushes;
    }

    /** The INACTIVO notice went to the city's channel, reached its one phone and left a _PushStatus row. */
    private static void assertInactivoPushed(Backend.Advisor advisor, int count) throws Exception {
        // count is cumulative over the test, so the newest push is entry count - 1; with count 2
        // the second INACTIVO notice is the one checked.
        Backend.waitUntil("push " + count, () -> pushesTo(advisor.ciudad).size() == count);
        String push = pushesTo(advisor.ciudad).get(count - 1);
        assertTrue(push, push.contains("Installations: 1\n"));
        assertTrue(push, push.contains("El sistema registra que el usuario: " + advisor.username.toUpperCase() + " cambió su estado como INACTIVO a las "));
        // Each push should leave one _PushStatus row whose query contains the city, so the row
        // count must equal the push count.
        assertEquals(count, Backend.find("_PushStatus", new JSONObject().put("query", new JSONObject().put("$regex", advisor.ciudad))).size());
    }

    @Test
    public void theSwitchWritesTheWorkStateInBothBranches() throws Exception {
        Backend.Advisor advisor = Backend.newAdvisor();
        // A supervisor's phone, subscribed to the advisor's city.
        Backend.rest("POST", "installations", new JSONObject().put("deviceType", "android").put("installationId", Backend.unique("telefono"))
                .put("deviceToken", Backend.unique("token")).put("channels", new JSONArray().put(advisor.ciudad)));
        Backend.logIn(advisor);
        MenuActivity menu = openMenu();
        Switch inOut = menu.findViewById(R.id.swInOut);
        // Waiting for the switch to turn checked ensures the server's ACTIVO state has been
        // applied before the test flips it.
        Backend.waitUntil("state shown", inOut::isChecked);
        // The pinned Usuario must exist before the first flip, otherwise the local-copy branch
        // would not run.
        Backend.waitUntil("user pinned", () -> localCount("Usuario") > 0);

        // With a local copy: pinned, then saved eventually; INACTIVO clears the local copy.
        inOut.setChecked(false);
        Backend.waitUntil("INACTIVO on the server", () -> "INACTIVO".equals(Backend.get("Usuario", advisor.usuarioId).getString("Estado")));
        // A count of zero shows the INACTIVO path unpinned the Usuario copy, which is also why the
        // next flip takes the branch without a local copy.
        Backend.waitUntil("local copy cleared", () -> localCount("Usuario") == 0);
        assertFalse(menu.findViewById(R.id.btnnuevaactividad).isClickable());
        assertInactivoPushed(advisor, 1);

        // Without a local copy: straight to the server.
        inOut.setChecked(true);
        Backend.waitUntil("ACTIVO on the server", () -> "ACTIVO".equals(Backend.get("Usuario", advisor.usuarioId).getString("Estado")));
        assertTrue(menu.findViewById(R.id.btnnuevaactividad).isClickable());
        // Empties the whole local datastore so the second INACTIVO write also runs without a local
        // copy, whatever the ACTIVO write may have pinned.
        ParseObject.unpinAll();
        inOut.setChecked(false);
        Backend.waitUntil("INACTIVO on the server", () -> "INACTIVO".equals(Backend.get("Usuario", advisor.usuarioId).getString("Estado")));
        // A second notice proves the push is sent from the branch without a local copy too.
        assertInactivoPushed(advisor, 2);
    }

    @Test
    public void theChartsShowPerformanceAndCoverageAndStoreThem() throws Exception {
        Backend.Advisor advisor = Backend.newAdvisor();
        Backend.newCliente(advisor, "A", -0.1, -78.1, false);
        Backend.newCliente(advisor, "B", -0.2, -78.2, false);
        // Four route stops for today, all at the same point.
        for (String stop : new String[]{"A", "B", "C", "D"}) {
            Backend.create("Rutero", new JSONObject().put("User", advisor.username).put("Cliente", "Visita a " + stop)
                    .put("checkIn_Fecha", Backend.today()).put("Coord_Actividad", Backend.geo(-0.1, -78.1)));
        }
        // Visits A, B and C match route stops and Z does not, so 3 of the 4 stops are visited: 3 /
        // 4 = 75% performance.
        for (String visit : new String[]{"A", "B", "C", "Z"}) {
            Backend.create("Gestion", new JSONObject().put("User", advisor.username).put("Cliente", "Visita a " + visit)
                    .put("Tipo", "cliente").put("checkIn_Fecha", Backend.today()));
        }
        Backend.logIn(advisor);
        MenuActivity menu = openMenu();
        PieChart rendimiento = menu.findViewById(R.id.pieChart);
        PieChart cobertura = menu.findViewById(R.id.pieChart1);

        // 3 of the 4 stops visited; 4 visits over 2 clients, a target of 4 visits per client.
        Backend.waitUntil("performance", () -> "75%".contentEquals(rendimiento.getCenterText()));
        // Coverage is 4 visits / (2 clients × 4 target visits) = 0.5, shown as 50%.
        Backend.waitUntil("coverage", () -> "50%".contentEquals(cobertura.getCenterText()));
        assertEquals(75f, rendimiento.getData().getDataSet().getEntries().get(0).getValue(), 0.01);
        // The first data set holds three bars: 2 clients, 4 visits and 2 new clients, the same
        // figures stored below as num_clientes, visitas and nuevos_clientes.
        List<BarEntry> bars = ((HorizontalBarChart) menu.findViewById(R.id.horizontalChart)).getData().getDataSets().get(0).getEntries();
        assertEquals(2f, bars.get(0).getY(), 0.01);
        assertEquals(4f, bars.get(1).getY(), 0.01);
        assertEquals(2f, bars.get(2).getY(), 0.01);
        Backend.waitUntil("stored on the row", () -> Backend.get("Usuario", advisor.usuarioId).has("nuevos_clientes")
                && Backend.get("Usuario", advisor.usuarioId).has("rendimiento"));
        JSONObject row = Backend.get("Usuario", advisor.usuarioId);
        // Figures are stored as strings of floats, hence 75.0 and 2.0 rather than integers.
        assertEquals("75.0", row.getString("rendimiento"));
        assertEquals("2.0", row.getString("num_clientes"));
        assertEquals("4.0", row.getString("visitas"));
        assertEquals("2.0", row.getString("nuevos_clientes"));
        // The Actualizado toast confirms the app finished storing the figures.
        Backend.waitUntil("performance stored", () -> ShadowToast.showedToast("Actualizado"));

        // One more visit, to the fourth stop: a tap on each pie re-queries its figures.
        Backend.create("Gestion", new JSONObject().put("User", advisor.username).put("Cliente", "Visita a D")
                .put("Tipo", "cliente").put("checkIn_Fecha", Backend.today()));
        // Invoking each pie's value-selected listener with its first entry does what a tap on the
        // slice does; the highlight argument is passed as null.
        rendimiento.getOnChartValueSelectedListener().onValueSelected(rendimiento.getData().getDataSet().getEntries().get(0), null);
        cobertura.getOnChartValueSelectedListener().onValueSelected(cobertura.getData().getDataSet().getEntries().get(0), null);
        // With D visited, all 4 stops are covered: 4 / 4 = 100%; coverage becomes 5 / 8 = 62.5%,
        // rounded to 63%.
        Backend.waitUntil("performance redrawn", () -> "100%".contentEquals(rendimiento.getCenterText()));
        Backend.waitUntil("coverage redrawn", () -> "63%".contentEquals(cobertura.getCenterText()));
        // The re-query also writes the new figures to the Usuario row: rendimiento 100.0 and
        // visitas 5.0.
        Backend.waitUntil("new figures stored", () -> "100.0".equals(Backend.get("Usuario", advisor.usuarioId).optString("rendimiento"))
                && "5.0".equals(Backend.get("Usuario", advisor.usuarioId).optString("visitas")));
    }

    @Test
    public void withoutRouteOrClientsBothChartsShowZero() throws Exception {
        Backend.Advisor advisor = Backend.newAdvisor();
        Backend.logIn(advisor);
        MenuActivity menu = openMenu();
        // Even with no Rutero or Gestion rows the figures are written, so the zero case must not
        // skip the store.
        Backend.waitUntil("stored on the row", () -> Backend.get("Usuario", advisor.usuarioId).has("rendimiento")
                && Backend.get("Usuario", advisor.usuarioId).has("visitas"));
        assertEquals("0.0", Backend.get("Usuario", advisor.usuarioId).getString("rendimiento"));
        // String.valueOf turns the chart's CharSequence center text into a comparable String.
        assertEquals("0%", String.valueOf(((PieChart) menu.findViewById(R.id.pieChart)).getCenterText()));
        assertEquals("0%", String.valueOf(((PieChart) menu.findViewById(R.id.pieChart1)).getCenterText()));
    }

    @Test
    public void theIdFromTheLoginAloneFindsTheProfile() throws Exception {
        Backend.Advisor advisor = Backend.newAdvisor();
        Backend.logIn(advisor);
        // Removing ObjectId from the MiUnidad preferences leaves the intent extra as the only
        // source of the Usuario id.
        RuntimeEnvironment.getApplication().getSharedPreferences("MiUnidad", 0).edit().remove("ObjectId").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class).putExtra("ObjectId", advisor.usuarioId);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        Backend.waitUntil("profile", () -> !text(menu, R.id.txtNombres).isEmpty());
        assertEquals(advisor.username.toUpperCase(), text(menu, R.id.txtNombres));
        // A closed progress dialog shows the load completed using only the id from the intent.
        assertFalse(menu.mProgressDialog.isShowing());
    }

    @Test
    public void whatTheServerCannotGiveIsToldAndBlocksNothing() throws Exception {
        // Built by hand instead of through newAdvisor: a login user exists but usuarioId names no
        // Usuario row, so every profile lookup fails.
        Backend.Advisor advisor = new Backend.Advisor();
        advisor.username = Backend.unique("asesor");
        advisor.userId = Backend.rest("POST", "users", new JSONObject().put("username", advisor.username)
                .put("password", Backend.PASSWORD)).getString("objectId");
        advisor.usuarioId = "noexiste";
        advisor.ciudad = Backend.unique("Zona");
        Backend.logIn(advisor);
        String error = "ERROR: Algo ha salido mal, intentelo de nuevo.";

        // No user row: the start dialog closes with the error.
        MenuActivity menu = openMenu();
        // The start dialog must close even when the lookup fails, with the error toast as the only
        // report.
        Backend.waitUntil("start dialog closed", () -> !menu.mProgressDialog.isShowing());
        assertTrue(ShadowToast.showedToast(error));

        // The switch cannot fetch the row to write, and says so.
        ShadowToast.reset();
        ((Switch) menu.findViewById(R.id.swInOut)).setChecked(true);
        Backend.waitUntil("switch error", () -> ShadowToast.showedToast(error));

        // A sync the server refuses closes its dialog with the error.
        Backend.revokeSessions(advisor);
        shadowOf(menu).clickMenuItem(R.id.action_sync);
        Backend.waitUntil("sync error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("ERROR: No se pudo sincronizar."));
        // After a refused sync the progress dialog must be closed, leaving the menu usable.
        assertFalse(menu.mProgressDialog.isShowing());
    }

    @Test
    public void aBlockOpensTheNoticeWhoseButtonsCloseItOrOpenTheRegistration() throws Exception {
        Backend.Advisor advisor = Backend.newAdvisor();
        // A Bloqueo row pointing at the login user with bloqueo true makes the menu open the
        // notice.
        Backend.create("Bloqueo", new JSONObject().put("user", Backend.userPointer(advisor.userId)).put("bloqueo", true));
        Backend.logIn(advisor);
        ConfirmacionesActivity notice = Backend.next(openMenu(), ConfirmacionesActivity.class);

        assertEquals("Aún no hay visitas registradas", ((TextView) notice.findViewById(R.id.tvTitulo)).getText().toString());
        Button notificado = notice.findViewById(R.id.btnUno);
        Button registrar = notice.findViewById(R.id.btnDos);
        assertEquals("Notificado", notificado.getText().toString());
        // The second button opens the registration and finishes the notice.
        registrar.performClick();
        assertTrue(Backend.started(notice, RegistroActivity.class));
        assertTrue(notice.isFinishing());

        // A fresh notice built from the same intent tests the first button apart from the state
        // left by the click above.
        ConfirmacionesActivity second = Robolectric.buildActivity(ConfirmacionesActivity.class, notice.getIntent()).setup().get();
        ((Button) second.findViewById(R.id.btnUno)).performClick();
        assertTrue(second.isFinishing());
        // Notificado only closes the notice and starts no registration.
        assertFalse(Backend.started(second, RegistroActivity.class));
    }

    @Test
    public void noBlockOrAnUnsetOneOpensNothing() throws Exception {
        Backend.Advisor free = Backend.newAdvisor();
        Backend.logIn(free);
        MenuActivity menu = openMenu();
        Backend.waitUntil("profile", () -> !text(menu, R.id.txtNombres).isEmpty());
        // Gives any late block query time to finish, so the missing notice is not just a timing
        // accident.
        Backend.settle(500);
        assertFalse(Backend.started(menu, ConfirmacionesActivity.class));

        Backend.Advisor unblocked = Backend.newAdvisor();
        // A Bloqueo row whose flag is false must act like no row at all.
        Backend.create("Bloqueo", new JSONObject().put("user", Backend.userPointer(unblocked.userId)).put("bloqueo", false));
        Backend.logIn(unblocked);
        // Built directly because the session now belongs to the second advisor.
        MenuActivity other = Robolectric.buildActivity(MenuActivity.class).setup().get();
        Backend.waitUntil("profile", () -> !text(other, R.id.txtNombres).isEmpty());
        Backend.settle(500);
        assertFalse(Backend.started(other, ConfirmacionesActivity.class));
    }

    @Test
    public void theItemsAndButtonsOpenTheirScreens() throws Exception {
        Backend.logIn(Backend.newAdvisor());
        MenuActivity menu = openMenu();
        // Each item and button is checked by the screen the menu asked to start.
        shadowOf(menu).clickMenuItem(R.id.action_rutero);
        assertTrue(Backend.started(menu, RuteroActivity.class));
        shadowOf(menu).clickMenuItem(R.id.action_clientes);
        assertTrue(Backend.started(menu, ListaClientes.class));
        menu.findViewById(R.id.btnnuevocliente).performClick();
        assertTrue(Backend.started(menu, ClienteActivity.class));
        menu.findViewById(R.id.btnnuevaactividad).performClick();
        assertTrue(Backend.started(menu, RegistroActivity.class));
    }

    @Test
    public void syncPinsTodaysDataUploadsTheLocalVisitsAndDropsYesterdays() throws Exception {
        Backend.Advisor advisor = Backend.newAdvisor();
        Backend.newCliente(advisor, "UNO", -0.1, -78.1, false);
        Backend.newCliente(advisor, "DOS", -0.2, -78.2, true);
        Backend.create("Rutero", new JSONObject().put("User", advisor.username).put("Cliente", "Visita a UNO")
                .put("checkIn_Fecha", Backend.today()).put("Coord_Actividad", Backend.geo(-0.1, -78.1)));
        Backend.logIn(advisor);
        // Yesterday in dd-MM-yyyy, written into checkIn_Fecha of the two old pinned rows below.
        java.util.Calendar ayer = java.util.Calendar.getInstance();
        ayer.add(java.util.Calendar.DATE, -1);
        String yesterday = new java.text.SimpleDateFormat("dd-MM-yyyy").format(ayer.getTime());
        String tempId = Backend.unique("t");
        // A Gestion pinned for today with a tempObjectId but never saved: the start sync should
        // upload it.
        ParseObject hoy = new ParseObject("Gestion");
        hoy.put("User", advisor.username);
        hoy.put("tempObjectId", tempId);
        hoy.put("checkIn_Fecha", Backend.today());
        hoy.pin();
        // Yesterday's Gestion and Rutero rows are the ones the sync should unpin.
        ParseObject viejo = new ParseObject("Gestion");
        viejo.put("User", advisor.username);
        viejo.put("checkIn_Fecha", yesterday);
        viejo.pin();
        ParseObject rutaVieja = new ParseObject("Rutero");
        rutaVieja.put("User", advisor.username);
        rutaVieja.put("checkIn_Fecha", yesterday);
        rutaVieja.pin();

        MenuActivity menu = openMenu();
        // Finding the upload on the server by its tempObjectId shows the start sync ran before the
        // manual one.
        Backend.waitUntil("start sync done", () -> !Backend.find("Gestion", new JSONObject().put("tempObjectId", tempId)).isEmpty());
        // The manual sync ends with a dialog titled Base Local Actualizada, which the wait below
        // looks for.
        shadowOf(menu).clickMenuItem(R.id.action_sync);
        Backend.waitUntil("sync dialog", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && "Base Local Actualizada".equals(String.valueOf(shadowOf(dialog).getTitle()));
        });

        // Both of the advisor's clients are pinned.
        assertEquals(2, localCount("Clientes"));
        assertEquals(1, ParseQuery.getQuery("Rutero").fromLocalDatastore().whereEqualTo("checkIn_Fecha", Backend.today()).count());
        assertTrue(localCount("Usuario") > 0);
        Backend.waitUntil("yesterday unpinned", () -> ParseQuery.getQuery("Gestion").fromLocalDatastore()
                .whereEqualTo("checkIn_Fecha", yesterday).count() == 0
                && ParseQuery.getQuery("Rutero").fromLocalDatastore().whereEqualTo("checkIn_Fecha", yesterday).count() == 0);
        // Today's local visit stays pinned after its upload, unlike yesterday's rows.
        assertEquals(1, ParseQuery.getQuery("Gestion").fromLocalDatastore().whereEqualTo("tempObjectId", tempId).count());
    }
}
