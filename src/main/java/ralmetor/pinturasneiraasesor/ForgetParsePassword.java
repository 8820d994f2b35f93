/*
 * Single screen that sends the entered address to Parse's password-reset request. The click
 * handler trims the field and checks it. The request then runs in the background, and its callback
 * either shows success and closes the screen, or shows the server's error and stays open for
 * another try.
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
import com.parse.RequestPasswordResetCallback;

/**
 * Asks the server to mail a password-reset link to the given address.
 */
public class ForgetParsePassword extends Activity {

    EditText mEmailEditText;
    Button btnEnviar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        mEmailEditText = (EditText) findViewById(R.id.email);
        btnEnviar = (Button) findViewById(R.id.btnEnviar);

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mEmailEditText.getText().toString().trim();
                // Clears any error left by an earlier click before checking the field again.
                mEmailEditText.setError(null);
                // Only emptiness is checked here. Whether the address belongs to an account is
                // decided by the server, and a refusal arrives as e in the callback.
                if (TextUtils.isEmpty(email)) {
                    mEmailEditText.setError(getString(R.string.error_field_required));
                    mEmailEditText.requestFocus();
                    return;
                }
                ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Toast.makeText(ForgetParsePassword.this, "Le enviamos un correo para restablecer su contraseña.", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            // The screen stays open on failure, so the typed address is still
                            // there for a retry.
                            Toast.makeText(ForgetParsePassword.this, "No se pudo enviar el correo: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }
}
