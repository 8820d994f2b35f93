/*
 * Sign-up screen. attemptSignup validates the three fields, then creates a ParseUser in the
 * background with the username lower-cased. On success the new session is logged out and the
 * screen closes, returning to whatever started it. On failure the server's message is shown and
 * the form stays filled for another try.
 */
package ralmetor.pinturasneiraasesor;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.Locale;

/**
 * Creates an advisor account. The username is stored lower-cased, as the login screen looks it
 * up; afterwards the advisor logs in from the login screen.
 */
public class SignupActivity extends Activity {

    private EditText mUserNameEditText, mEmailEditText, mPasswordEditText;
    Button btn_SignUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        mUserNameEditText = (EditText) findViewById(R.id.username);
        mEmailEditText = (EditText) findViewById(R.id.email);
        mPasswordEditText = (EditText) findViewById(R.id.password);
        btn_SignUp = (Button) findViewById(R.id.btn_signUp);

        btn_SignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignup();
            }
        });
    }

    /**
     * Marks each invalid field as the login screen does and focuses the last one flagged.
     */
    public void attemptSignup() {
        // Errors from an earlier attempt are cleared first, so only the current problems show.
        mUserNameEditText.setError(null);
        mEmailEditText.setError(null);
        mPasswordEditText.setError(null);
        String user = mUserNameEditText.getText().toString();
        String email = mEmailEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(password)) {
            mPasswordEditText.setError(getString(R.string.error_field_required));
            focusView = mPasswordEditText;
            cancel = true;
        } else if (password.length() < 4) {
            mPasswordEditText.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordEditText;
            cancel = true;
        }

        // Example: with an empty email and a 3-character password, both fields are flagged and
        // focus goes to the email field.
        if (TextUtils.isEmpty(email)) {
            mEmailEditText.setError(getString(R.string.error_field_required));
            focusView = mEmailEditText;
            cancel = true;
        }

        if (TextUtils.isEmpty(user)) {
            mUserNameEditText.setError(getString(R.string.error_field_required));
            focusView = mUserNameEditText;
            cancel = true;
        }

        if (cancel) {
            // focusView is set in every branch that sets cancel, so it is not null here.
            focusView.requestFocus();
        } else {
            ParseUser parseUser = new ParseUser();
            // Example: "Asesor1" is stored as "asesor1". The case mapping follows the device's
            // default locale.
            parseUser.setUsername(user.toLowerCase(Locale.getDefault()));
            // The email format is not checked here; the server decides, and its rejection shows in
            // the error toast.
            parseUser.setEmail(email);
            parseUser.setPassword(password);
            parseUser.signUpInBackground(new SignUpCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // Sign-up opens a session; the advisor logs in from the login screen.
                        ParseUser.logOut();
                        Toast.makeText(SignupActivity.this, "Cuenta creada con éxito, ya puede ingresar.", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(SignupActivity.this, "No se pudo crear la cuenta: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
