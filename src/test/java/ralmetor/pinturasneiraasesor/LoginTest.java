/*
 * Drives the login screen MainActivitys, where a username and password are typed and the login
 * button is pressed. A successful login stores ObjectId, Usuario and Zona in the MiUnidad
 * preferences and starts MiServicioLoc. It also tags the push installation with the Asesor channel
 * and the advisor's city, then opens the menu and finishes. Bad input is marked on the fields,
 * failed logins and a missing connection show dialogs, and a cached session skips the form
 * entirely.
 */
package ralmetor.pinturasneiraasesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.EditText;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 1: log in, and the cached session. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    private MainActivitys start() {
        // setup runs the activity through its start-up, which is where a cached session sends it
        // straight on to the menu.
        return Robolectric.buildActivity(MainActivitys.class).setup().get();
    }

    /**
     * Fills both fields and clicks login, so each call is one complete attempt.
     */
    private void type(MainActivitys login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_loginIn).performClick();
    }

    @Test
    public void goodCredentialsKeepTheAdvisorTagTheInstallationAndOpenTheMenu() throws Exception {
        Backend.Advisor advisor = Backend.newAdvisor();
        MainActivitys login = start();
        // The username is typed in upper case and still logs in. The stored Usuario is then
        // expected to equal the username as it was created.
        type(login, advisor.username.toUpperCase(), Backend.PASSWORD);

        Backend.next(login, MenuActivity.class);
        assertTrue(login.isFinishing());
        SharedPreferences prefs = login.getSharedPreferences("MiUnidad", 0);
        assertEquals(advisor.usuarioId, prefs.getString("ObjectId", null));
        assertEquals(advisor.username, prefs.getString("Usuario", null));
        assertEquals(advisor.ciudad, prefs.getString("Zona", null));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MiServicioLoc.class.getName(), service.getComponent().getClassName());

        JSONObject where = new JSONObject().put("nombre", advisor.username);
        // The installation is tagged in the background, so the wait needs both the row and its
        // channels to exist.
        Backend.waitUntil("installation tagged", () -> {
            List<JSONObject> rows = Backend.find("_Installation", where);
            return rows.size() == 1 && rows.get(0).optJSONArray("channels") != null;
        });
        JSONObject installation = Backend.find("_Installation", where).get(0);
        assertEquals(advisor.ciudad, installation.getString("Ciudad"));
        assertEquals("Asesor", installation.getJSONArray("channels").getString(0));
    }

    @Test
    public void anAccountWithoutItsAdvisorRowIsLoggedOutWithAMessage() throws Exception {
        String username = Backend.unique("asesor");
        // The account is created directly through REST with no advisor row behind it. Logging in
        // then fails to load the profile, and the user is logged out.
        Backend.rest("POST", "users", new JSONObject().put("username", username).put("password", Backend.PASSWORD));
        MainActivitys login = start();
        type(login, username, Backend.PASSWORD);
        Backend.waitUntil("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No se pudo cargar el perfil del asesor, inténtelo de nuevo.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Backend.waitUntil("logged out", () -> ParseUser.getCurrentUser() == null);
        assertFalse(Backend.started(login, MenuActivity.class));
    }

    @Test
    public void aCachedSessionGoesStraightToTheMenu() throws Exception {
        // Logging in before the screen starts leaves a current user in place, so the login screen
        // finishes at once.
        Backend.logIn(Backend.newAdvisor());
        MainActivitys login = start();
        assertTrue(login.isFinishing());
        Backend.next(login, MenuActivity.class);
    }

    @Test
    public void emptyAndShortFieldsAreMarked() {
        MainActivitys login = start();
        EditText user = login.findViewById(R.id.username);
        EditText password = login.findViewById(R.id.password);

        // With both fields empty, both are marked and focus goes to the username, the first field.
        type(login, "", "");
        assertEquals(login.getString(R.string.error_field_required), user.getError().toString());
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());
        assertTrue(user.hasFocus());

        // abc is rejected as a password: the username error is cleared and only the password field
        // is marked.
        type(login, "alguien", "abc");
        assertNull(user.getError());
        assertEquals(login.getString(R.string.error_invalid_password), password.getError().toString());
        assertFalse(Backend.started(login, MenuActivity.class));
    }

    @Test
    public void wrongCredentialsShowTheDialog() throws Exception {
        Backend.Advisor advisor = Backend.newAdvisor();
        MainActivitys login = start();
        type(login, advisor.username, "otraclave");
        Backend.waitUntil("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Usuario o Password son invalidos.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(Backend.started(login, MenuActivity.class));
    }

    @Test
    public void withoutAConnectionTheDialogOffersTheSettings() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the dialog appears straight from the click, with no wait for a
        // server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivitys login = start();
        type(login, "alguien", "clave123");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Habilite el servicio de internet", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.idle();
        Intent settings;
        // Other activities may have been started before this one, so started intents are read
        // until the settings one is found.
        do {
            settings = shadowOf(login).getNextStartedActivity();
        } while (!Settings.ACTION_SETTINGS.equals(settings.getAction()));
    }
}
