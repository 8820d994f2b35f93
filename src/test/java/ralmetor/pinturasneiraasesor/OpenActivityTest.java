/*
 * Tests the visit-control broadcast receiver and the screen listing open Gestion records, under
 * Robolectric. The first test drives ControlVisitasReciever through control() and checks the alarm
 * it schedules, the reminder it posts and the cancel. The list tests pin open Gestion rows with
 * abierta, open OpenActivity from the registration screen with open(), locate rows with row(), and
 * read each outcome from the local datastore through closed(). Taps close records according to
 * their type, and long presses delete them after a confirmation dialog.
 */
package ralmetor.pinturasneiraasesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;

/** Jobs 12 and 13: the visit control, and the open activities list. */
@RunWith(RobolectricTestRunner.class)
public class OpenActivityTest extends AppTest {

    /**
     * Set at the start of each list test; abierta reads its username.
     */
    private Backend.Advisor advisor;
    /**
     * Holds the OpenActivity built by open(); list() reads the activity from it on every call, so
     * rows are looked up in the current list.
     */
    private ActivityController<OpenActivity> controller;

    /**
     * Sends the Controlar broadcast, adding Time only when one is given, then lets queued work run
     * so the receiver has acted before the caller checks alarms or notifications.
     */
    private static void control(String controlar, String time) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControlVisitasReciever.class).putExtra("Controlar", controlar);
        if (time != null) {
            intent.putExtra("Time", time);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Backend.idle();
    }

    @Test
    public void theVisitControlRemindsAnHourAfterTheCheckInUntilItIsStopped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        control("SI", "09:30");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm is expected one hour after the 09:30 check-in: today at 10:30:00.000.
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, 10);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        assertEquals(expected.getTimeInMillis(), alarm.getTriggerAtMs());

        // Firing the alarm's PendingIntent by hand posts the reminder, which names the check-in
        // time.
        alarm.operation.send();
        Backend.idle();
        assertEquals(1, shadowOf(notifications).size());
        assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString().contains("09:30"));

        // NO without a time cancels the alarm and removes the reminder.
        control("NO", null);
        assertEquals(null, alarms.getNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
    }

    private ParseObject abierta(String tipo, String gestion, String cliente) throws Exception {
        ParseObject registro = new ParseObject("Gestion");
        registro.put("User", advisor.username);
        // tempObjectId is a unique string cut to its first ten characters; closed() and the delete
        // test find the local row by it.
        registro.put("tempObjectId", Backend.unique("").substring(0, 10));
        registro.put("Coord_Actividad", new ParseGeoPoint(-0.18, -78.47));
        registro.put("checkIn_Fecha", Backend.today());
        registro.put("hora_checkIn", "08:15");
        registro.put("Tipo", tipo);
        registro.put("Gestion", gestion);
        registro.put("Monto_Desc", "");
        registro.put("Cliente", cliente);
        // Sin definir marks the record as still open, which is what the list shows and what
        // closed() checks.
        registro.put("hora_checkOut", "Sin definir");
        registro.pin();
        return registro;
    }

    /** The open-activities screen, opened from the registration screen's "open" item. */
    private ListView open() throws Exception {
        // Location permission and a fix at the records' own point are in place before the
        // registration screen opens.
        Backend.grantLocation();
        Backend.fix(-0.18, -78.47);
        RegistroActivity registro = Robolectric.buildActivity(RegistroActivity.class).setup().get();
        shadowOf(registro).clickMenuItem(R.id.open);
        assertTrue(Backend.started(registro, OpenActivity.class));
        // Robolectric only records the started intent, so the OpenActivity is built separately.
        controller = Robolectric.buildActivity(OpenActivity.class).setup();
        return list();
    }

    private ListView list() throws Exception {
        ListView listview = controller.get().findViewById(R.id.listview);
        Backend.waitUntil("list", () -> listview.getAdapter() != null);
        return listview;
    }

    /** The row on screen that shows the given Gestion text. */
    private View row(ListView listview, String gestion) {
        // Lets a pending reload finish before the rows are read.
        Backend.idle();
        for (int i = 0; i < listview.getChildCount(); i++) {
            View row = listview.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvGestion)).getText().toString().equals(gestion)) {
                return row;
            }
        }
        // Rows not laid out on screen are built from the adapter without a recycled view, so any
        // item can be found.
        for (int i = 0; i < listview.getAdapter().getCount(); i++) {
            View row = listview.getAdapter().getView(i, null, listview);
            if (((TextView) row.findViewById(R.id.tvGestion)).getText().toString().equals(gestion)) {
                return row;
            }
        }
        throw new AssertionError("no row " + gestion);
    }

    private static String closed(ParseObject registro) throws Exception {
        ParseObject local = ParseQuery.getQuery("Gestion").fromLocalDatastore()
                .whereEqualTo("tempObjectId", registro.getString("tempObjectId")).getFirst();
        // Returns null while hora_checkOut is still Sin definir; otherwise returns the local
        // Gestion text that closing rewrites, for example *Lunch becomes Lunch.
        return "Sin definir".equals(local.getString("hora_checkOut")) ? null : local.getString("Gestion");
    }

    @Test
    public void theListShowsTheOpenRecordsAndATapClosesEachByItsType() throws Exception {
        advisor = Backend.newAdvisor();
        Backend.logIn(advisor);
        ParseObject lunch = abierta("lunch", "*Lunch", "");
        ParseObject courier = abierta("mensajeria", "*Mensajeria", "");
        ParseObject office = abierta("oficina", "*Oficina PINTURAS NEIRA", "");
        ParseObject bank = abierta("oficina", "*BANCO", "");
        ParseObject visit = abierta("cliente", "*Actividad sin definir", "Visita a FERRETERIA");
        ListView listview = open();
        assertEquals(5, listview.getAdapter().getCount());
        View visitRow = row(listview, "*Actividad sin definir");
        assertEquals("Visita a FERRETERIA", ((TextView) visitRow.findViewById(R.id.tvEmpresa)).getText().toString());
        assertEquals("08:15", ((TextView) visitRow.findViewById(R.id.tvhoraIn)).getText().toString());
        assertEquals(R.drawable.cliente_out_marker, shadowOf(((ImageView) visitRow.findViewById(R.id.ivTipo)).getDrawable()).getCreatedFromResId());

        Object[][] quick = {{"*Lunch", lunch, "Lunch"}, {"*Mensajeria", courier, "Mensajeria"},
                {"*Oficina PINTURAS NEIRA", office, "Oficina PINTURAS NEIRA"}, {"*BANCO", bank, "BANCO"}};
        // left counts open rows and each close drops one; expected is copied because the lambda
        // needs a final value: 4 after *Lunch, 1 after *BANCO.
        int left = 5;
        for (Object[] kind : quick) {
            row(list(), (String) kind[0]).performClick();
            int expected = --left;
            Backend.waitUntil(kind[0] + " closed", () -> kind[2].equals(closed((ParseObject) kind[1])));
            Backend.waitUntil("list reloaded", () -> list().getAdapter().getCount() == expected);
            // Each quick close also sends the visit control NO, stopping the reminder.
            assertEquals("NO", RegistroTest.lastControl().getStringExtra("Controlar"));
        }

        // "*A" asks the amounts with the check-out's rules and keeps the extra record.
        row(list(), "*Actividad sin definir").performClick();
        Backend.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming with both fields empty must flag etOtro as required.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(controller.get().getString(R.string.error_field_required), RegistroTest.error(dialog, R.id.etOtro));
        RegistroTest.type(dialog, R.id.etCobro, "80");
        RegistroTest.type(dialog, R.id.etOtro, "muestras");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitUntil("visit closed", () -> "Cobro".equals(closed(visit)));
        Backend.waitUntil("extra record", () -> ParseQuery.getQuery("Gestion").fromLocalDatastore().whereEqualTo("Gestion", "Otro").count() == 1);
        // The amount is stored with a dollar sign: 80 becomes $80.
        assertEquals("$80", ParseQuery.getQuery("Gestion").fromLocalDatastore().whereEqualTo("Gestion", "Cobro").getFirst().getString("Monto_Desc"));
        Backend.waitUntil("list empty", () -> list().getAdapter().getCount() == 0);
    }

    @Test
    public void aLongPressDeletesTheRecordLocallyAndOnTheServer() throws Exception {
        advisor = Backend.newAdvisor();
        Backend.logIn(advisor);
        ParseObject local = abierta("lunch", "*Lunch", "");
        ParseObject synced = abierta("mensajeria", "*Mensajeria", "");
        // Also saved to the server, so deleting it must remove both copies.
        synced.save();
        ListView listview = open();
        assertEquals(2, listview.getAdapter().getCount());

        // A finger held on the row and then lifted: the long press only, no tap.
        holdAndLift(row(list(), "*Lunch"));
        // NO keeps both rows: the count stays 2 and the *Lunch record is still open.
        click(ShadowAlertDialog.getLatestAlertDialog(), "NO");
        Backend.settle(300);
        assertEquals(2, list().getAdapter().getCount());
        assertEquals(null, closed(local));

        for (ParseObject registro : new ParseObject[]{local, synced}) {
            // Each record in turn is long-pressed and the deletion confirmed with SI.
            row(list(), registro.getString("Gestion")).performLongClick();
            click(ShadowAlertDialog.getLatestAlertDialog(), "SI");
            Backend.waitUntil("gone from the local datastore", () -> ParseQuery.getQuery("Gestion").fromLocalDatastore()
                    .whereEqualTo("tempObjectId", registro.getString("tempObjectId")).count() == 0);
        }
        Backend.waitUntil("list empty", () -> list().getAdapter().getCount() == 0);
        // The server check covers the record that was saved there.
        Backend.waitUntil("gone from the server", () -> Backend.find("Gestion", new JSONObject().put("User", advisor.username)).isEmpty());
        // Deleting the last record leaves the screen open.
        assertFalse(controller.get().isFinishing());
    }

    private static void holdAndLift(View row) {
        long down = android.os.SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing the main looper past the long-press timeout fires the long click before the
        // finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        row.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        Backend.idle();
    }

    private static void click(AlertDialog dialog, String label) {
        // Any label other than SI presses the negative button.
        int button = "SI".equals(label) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
        // Checks the dialog is the delete confirmation before pressing.
        assertEquals("Desea eliminar esta actividad?", String.valueOf(shadowOf(dialog).getTitle()));
        dialog.getButton(button).performClick();
        Backend.idle();
    }
}
