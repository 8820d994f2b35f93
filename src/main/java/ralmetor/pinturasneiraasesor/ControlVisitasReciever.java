/*
 * A broadcast receiver that both schedules and fires the visit reminder. An intent with
 * ACTION_RECORDATORIO is the alarm going off and posts the notification. Otherwise the "Controlar"
 * extra decides: "SI" sets a one-shot wake-up alarm at today's check-in time plus
 * LIMITE_VISITA_MS, and "NO" cancels that alarm and removes the notification. Scheduling and
 * cancelling use the same PendingIntent identity from recordatorio, so a new "SI" replaces an
 * earlier reminder instead of adding a second one.
 */
package ralmetor.pinturasneiraasesor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Visit control. "Controlar" = "SI" with the check-in "Time" (HH:mm, today) sets a reminder for
 * LIMITE_VISITA_MS after that time; when it goes off, a notification asks the advisor to register
 * the exit of that visit. "NO" cancels the reminder and takes the notification away.
 */
public class ControlVisitasReciever extends BroadcastReceiver {

    /** How long a visit may stay open before the advisor is reminded. */
    public static final long LIMITE_VISITA_MS = 60 * 60 * 1000;
    /**
     * Marks an intent as the alarm firing. It is checked before the "Controlar" extra, so the
     * alarm's own intent always goes to notificar.
     */
    static final String ACTION_RECORDATORIO = "ralmetor.pinturasneiraasesor.RECORDATORIO_VISITA";
    static final String CANAL = "control_visitas";
    /**
     * A single id for every reminder notification, so a new reminder replaces the last one and
     * "NO" can cancel it by this id.
     */
    static final int NOTIFICACION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (ACTION_RECORDATORIO.equals(intent.getAction())) {
            notificar(context, notificationManager, intent.getStringExtra("Time"));
        } else if ("SI".equals(intent.getStringExtra("Controlar"))) {
            String hora = intent.getStringExtra("Time");
            // Example: check-in "09:30" gives today at 09:30:00.000; adding 3,600,000 ms makes the
            // reminder fire at 10:30 today. If that moment has already passed, AlarmManager fires
            // the alarm at once.
            alarmManager.set(AlarmManager.RTC_WAKEUP, horaDeHoy(hora) + LIMITE_VISITA_MS, recordatorio(context, hora));
        } else if ("NO".equals(intent.getStringExtra("Controlar"))) {
            // The extra is null here, but PendingIntent matching ignores extras and compares
            // action, component and request code, so this still finds the alarm that was set with
            // a time.
            alarmManager.cancel(recordatorio(context, null));
            notificationManager.cancel(NOTIFICACION_ID);
        }
    }

    private static PendingIntent recordatorio(Context context, String hora) {
        Intent intent = new Intent(context, ControlVisitasReciever.class);
        intent.setAction(ACTION_RECORDATORIO);
        intent.putExtra("Time", hora);
        // Request code 0 and the fixed action make every call return the same PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in the newest "Time" extra, so the notification names the
        // latest check-in.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Today's date at the given HH:mm, in milliseconds. */
    private static long horaDeHoy(String hora) {
        Calendar ahora = Calendar.getInstance();
        Calendar checkIn = Calendar.getInstance();
        try {
            Date date = new SimpleDateFormat("HH:mm").parse(hora);
            checkIn.setTime(date);
        } catch (ParseException e) {
            // If the time does not parse as HH:mm, the current moment is used instead, so the
            // reminder goes off LIMITE_VISITA_MS after scheduling.
            return ahora.getTimeInMillis();
        }
        // The parsed value falls on 1 January 1970, so only its hour and minute are copied onto
        // today's date; seconds and milliseconds are zeroed to land on the exact minute.
        ahora.set(Calendar.HOUR_OF_DAY, checkIn.get(Calendar.HOUR_OF_DAY));
        ahora.set(Calendar.MINUTE, checkIn.get(Calendar.MINUTE));
        ahora.set(Calendar.SECOND, 0);
        ahora.set(Calendar.MILLISECOND, 0);
        return ahora.getTimeInMillis();
    }

    private static void notificar(Context context, NotificationManager notificationManager, String hora) {
        Notification.Builder builder;
        // From Android O on, a notification needs a channel. Creating a channel whose id already
        // exists leaves that channel as it is, so repeating this at every reminder has no further
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CANAL, "Control de visitas", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CANAL);
        } else {
            builder = new Notification.Builder(context);
        }
        // setAutoCancel removes the notification when the advisor taps it.
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Control de visitas")
                .setContentText("Registra la salida de la visita iniciada a las " + hora)
                .setAutoCancel(true);
        notificationManager.notify(NOTIFICACION_ID, builder.build());
    }
}
