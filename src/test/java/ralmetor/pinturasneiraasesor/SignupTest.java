/*
 * Robolectric tests open SignupActivity from the login screen's button, fill user, email and
 * password, and press sign-up. They check the outcome in the server's "_User" class, in toasts and
 * in field error marks. The cases are a new account, a taken username, and local checks that end
 * in field errors with no toast.
 */
package ralmetor.pinturasneiraasesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 2: sign up, from the login screen's button. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest extends AppTest {

    private SignupActivity open() throws Exception {
        MainActivitys login = Robolectric.buildActivity(MainActivitys.class).setup().get();
        login.findViewById(R.id.btn_signUp).performClick();
        return Backend.next(login, SignupActivity.class);
    }

    /**
     * Fills all three fields and presses sign-up; callers check marks, toasts or the server
     * afterwards.
     */
    private void type(SignupActivity signup, String user, String email, String password) {
        ((EditText) signup.findViewById(R.id.username)).setText(user);
        ((EditText) signup.findViewById(R.id.email)).setText(email);
        ((EditText) signup.findViewById(R.id.password)).setText(password);
        signup.findViewById(R.id.btn_signUp).performClick();
    }

    @Test
    public void signUpCreatesTheLowerCaseAccountAndReturnsToTheLogin() throws Exception {
        String username = Backend.unique("nuevo");
        SignupActivity signup = open();
        // The username is typed in upper case, and the server row is then looked up in lower case.
        type(signup, username.toUpperCase(), username + "@example.com", Backend.PASSWORD);

        Backend.waitUntil("sign-up finished", signup::isFinishing);
        assertEquals(1, Backend.find("_User", new JSONObject().put("username", username)).size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cuenta creada"));
        // Sign-up leaves no logged-in user, and the screen finishes back to the login.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void aTakenUsernameShowsTheServersMessage() throws Exception {
        Backend.Advisor advisor = Backend.newAdvisor();
        SignupActivity signup = open();
        type(signup, advisor.username, Backend.unique("otro") + "@example.com", Backend.PASSWORD);

        Backend.waitUntil("answer", () -> ShadowToast.getLatestToast() != null);
        // The server's message is appended after the app's own prefix.
        assertEquals("No se pudo crear la cuenta: Account already exists for this username.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(signup.isFinishing());
    }

    @Test
    public void emptyAndShortFieldsAreMarked() throws Exception {
        SignupActivity signup = open();
        EditText user = signup.findViewById(R.id.username);
        EditText email = signup.findViewById(R.id.email);
        EditText password = signup.findViewById(R.id.password);

        type(signup, "", "", "");
        assertEquals(signup.getString(R.string.error_field_required), user.getError().toString());
        assertEquals(signup.getString(R.string.error_field_required), email.getError().toString());
        assertEquals(signup.getString(R.string.error_field_required), password.getError().toString());
        // Focus goes to the username, the first marked field.
        assertTrue(user.hasFocus());

        type(signup, "alguien", "alguien@example.com", "abc");
        assertNull(user.getError());
        // A three-letter password is marked invalid while the other fields pass. After 300 ms no
        // toast has appeared.
        assertEquals(signup.getString(R.string.error_invalid_password), password.getError().toString());
        Backend.settle(300);
        assertNull(ShadowToast.getLatestToast());
    }
}
