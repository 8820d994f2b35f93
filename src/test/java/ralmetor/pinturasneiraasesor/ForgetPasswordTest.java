/*
 * Drives the password-reset screen reached from the login screen's forgot-password button: an
 * email is typed and send is pressed. A known email closes the screen with a confirmation toast,
 * and the backend writes a mail into the mails file. An empty field is marked without any request.
 * An unknown email leaves the screen open with the server's error shown in a toast.
 */
package ralmetor.pinturasneiraasesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 3: password reset, from the login screen's link. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest extends AppTest {

    /** Where the backend's stand-in mail adapter writes each mail. */
    private static final File MAILS = new File(System.getenv().getOrDefault("ASESOR_RUN_DIR", "/tmp/asesor-backend"), "mails.txt");

    /**
     * Each test starts from a fresh login screen and follows its button, because
     * ForgetParsePassword is reached only from there.
     */
    private ForgetParsePassword open() throws Exception {
        MainActivitys login = Robolectric.buildActivity(MainActivitys.class).setup().get();
        login.findViewById(R.id.btn_ForgetPass).performClick();
        return Backend.next(login, ForgetParsePassword.class);
    }

    private void send(ForgetParsePassword screen, String email) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        screen.findViewById(R.id.btnEnviar).performClick();
    }

    private String mails() throws Exception {
        // An empty string until the backend has written a first mail, so contains checks simply
        // stay false until then.
        return MAILS.exists() ? new String(Files.readAllBytes(MAILS.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void aKnownEmailGetsTheResetMail() throws Exception {
        Backend.Advisor advisor = Backend.newAdvisor();
        ForgetParsePassword screen = open();
        send(screen, advisor.email);

        // The screen finishes once the server answers, and only after that is the toast read.
        Backend.waitUntil("answer", screen::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Le enviamos un correo"));
        // The mails file can hold mails from other tests, so the check looks for this advisor's
        // own address.
        Backend.waitUntil("mail written", () -> mails().contains("To: " + advisor.email));
    }

    @Test
    public void anEmptyFieldIsMarkedAndAnUnknownEmailShowsTheServersAnswer() throws Exception {
        ForgetParsePassword screen = open();
        EditText email = screen.findViewById(R.id.email);
        send(screen, "");
        assertEquals(screen.getString(R.string.error_field_required), email.getError().toString());
        // After waiting, no toast at all shows that the empty field was rejected before any
        // request was sent.
        Backend.settle(300);
        assertNull(ShadowToast.getLatestToast());

        // A unique address cannot already appear in the mails file from an earlier run.
        String unknown = Backend.unique("nadie") + "@example.com";
        send(screen, unknown);
        Backend.waitUntil("answer", () -> ShadowToast.getLatestToast() != null);
        // The toast text is passed as the failure message so an unexpected server answer is
        // visible.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("No se pudo enviar el correo: "));
        assertFalse(screen.isFinishing());
        assertFalse(mails().contains(unknown));
    }
}
