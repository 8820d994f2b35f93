/*
 * Login screen for advisers. If a Parse session already exists it goes straight to MenuActivity.
 * Otherwise it checks connectivity, validates the fields, logs in with Parse, then looks up the
 * adviser's Usuario row. A successful lookup stores ObjectId, Usuario and Zona in the MiUnidad
 * preferences, which ListaClientes reads. It also writes the city and name to the push
 * installation and subscribes it to the Asesor channel, then starts MiServicioLoc and opens the
 * menu. On start it requests a set of runtime permissions and opens the app settings if they are
 * denied.
 */
package ralmetor.pinturasneiraasesor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.thebrownarrow.permissionhelper.ActivityManagePermission;
import com.thebrownarrow.permissionhelper.PermissionResult;

import java.util.Locale;

public class MainActivitys extends ActivityManagePermission {


    private EditText mUserNameEditText, mPasswordEditText;
    Button btn_LoginIn = null;
    Button btn_SignUp = null;
    TextView btn_ForgetPass = null;
    ConnectionDetector cd;
    /**
     * Refreshed from ConnectionDetector on each login tap, not once at start.
     */
    Boolean isInternetPresent = false;
    AlertDialog.Builder dialog;
    /**
     * Set in the lookup callback and read by loginSuccessful, which runs after it in that same
     * callback.
     */
    String objectId;

    /**
     * Same preferences name as in ListaClientes, so both screens read and write the same file.
     */
    public static final String PREFS_UNIDAD = "MiUnidad";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        //checkear si el usuario loggeo anteriormente
        if (ParseUser.getCurrentUser() != null) {
            // An existing session skips the form. The finish and return leave onCreate before the
            // views, listeners and permission request below are set up.
            showMenuActivity();
            finish();
            return;
        }


        cd = new ConnectionDetector(getApplicationContext());

        btn_LoginIn = (Button) findViewById(R.id.btn_loginIn);
        btn_SignUp = (Button) findViewById(R.id.btn_signUp);
        btn_ForgetPass = (TextView) findViewById(R.id.btn_ForgetPass);
        mUserNameEditText = (EditText) findViewById(R.id.username);
        mPasswordEditText = (EditText) findViewById(R.id.password);

        btn_LoginIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(MainActivitys.this, R.anim.button_anim);
                btn_LoginIn.setAnimation(animation);
                // Without a connection the login is not attempted. The dialog either opens the
                // system settings screen or, on Cancelar, does nothing.
                isInternetPresent = cd.isConnectingToInternet();
                if (isInternetPresent) {
                    attemptLogin();
                } else {
                    dialog = new AlertDialog.Builder(MainActivitys.this);
                    dialog.setTitle("Habilite el servicio de internet");
                    dialog.setIcon(R.mipmap.ic_launcher);
                    dialog.setMessage("Debes habilitar el servicio de internet para utilizar esta aplicación");
                    dialog.setPositiveButton("Ir a configuraciones", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(intent);
                        }
                    });
                    dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
                }
            }

        });

        btn_SignUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(MainActivitys.this, R.anim.button_anim);
                btn_SignUp.setAnimation(animation);
                Intent intent = new Intent(MainActivitys.this, SignupActivity.class);
                startActivity(intent);

            }


        });

        btn_ForgetPass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivitys.this, ForgetParsePassword.class);
                startActivity(intent);

            }

        });

        // All of these are requested together at start. Only a denial triggers anything, by
        // opening the app's settings page. A grant or a permanent denial does nothing here.
        String[] array = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.WRITE_CONTACTS", "android.permission.GET_ACCOUNTS", "android.permission.READ_PHONE_STATE"};

        askCompactPermissions(array, new PermissionResult() {
            @Override
            public void permissionGranted() {
            }

            @Override
            public void permissionDenied() {
                openSettingsApp(MainActivitys.this);
            }

            @Override
            public void permissionForeverDenied() {
            }
        });

    }

    /**
     * Validates both fields before any network call, and rejects passwords shorter than 4
     * characters locally. The username is checked last, so when both fields fail the focus lands
     * on it. For example, an empty username and the password "abc" set both errors and focus the
     * username. The username is lower-cased with the default locale, so "ASESOR1" logs in as
     * "asesor1".
     */
    public void attemptLogin() {
        clearErrors();
        String password = this.mPasswordEditText.getText().toString();
        String user = mUserNameEditText.getText().toString();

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

        if (TextUtils.isEmpty(user)) {
            mUserNameEditText.setError(getString(R.string.error_field_required));
            focusView = mUserNameEditText;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            login(user.toLowerCase(Locale.getDefault()), password);
        }
    }

    /**
     * Two steps: the Parse login, then a lookup of the "Usuario" row whose "nombre" equals the
     * username, to get its city and object id. If that lookup fails, the session is closed again
     * and a message says so, so no later start enters the menu without that data.
     */
    private void login(String user, String password) {
        ParseUser.logInInBackground(user, password, new LogInCallback() {

            @Override
            public void done(ParseUser user, ParseException e) {
                if (e == null) {
                    // Final so that the nested lookup callback can match it against nombre and
                    // store it under Usuario.
                    final String userasesor = user.getUsername();
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Usuario");
                    query.whereEqualTo("nombre", userasesor);
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            if (e == null) {
                                // Also kept in the field because loginSuccessful passes it on to
                                // the menu.
                                objectId = parseObject.getObjectId();

                                String ciudad = parseObject.getString("Ciudad");
                                SharedPreferences settings = getSharedPreferences(PREFS_UNIDAD, MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("ObjectId", objectId);
                                editor.putString("Usuario", userasesor);
                                editor.putString("Zona", ciudad);
                                // commit writes synchronously, so Zona is saved before
                                // loginSuccessful opens the menu that leads to the client list.
                                editor.commit();

                                //AGREGAR CIUDAD Y NOMBRE AL REGISTRO DE PARSEINSTALLATION
                                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                installation.put("Ciudad", ciudad);
                                installation.put("nombre", userasesor);
                                installation.saveInBackground();

                                ParsePush.subscribeInBackground("Asesor");

                                loginSuccessful();
                            } else {
                                ParseUser.logOutInBackground();
                                showAlertDialog(MainActivitys.this, "Login", "No se pudo cargar el perfil del asesor, inténtelo de nuevo.", false);
                            }
                        }
                    });

                } else {
                    // A failed Parse login shows the invalid-credentials dialog. The fields keep
                    // their text for another try.
                    loginUnSuccessful();
                }
            }
        });
    }

    /**
     * Starts MiServicioLoc with medium accuracy and power criteria, passing minTime 10000 and
     * minDistance 5 as extras. It then opens MenuActivity with the ObjectId and finishes, so Back
     * from the menu does not return to the login form.
     */
    protected void loginSuccessful() {
        //iniciar servicio de ubicacion en segundo plano

        Intent intent = new Intent(getBaseContext(), MiServicioLoc.class);
        intent.putExtra("criteriaAccuracy", Criteria.ACCURACY_MEDIUM);
        intent.putExtra("criteriaPower", Criteria.POWER_MEDIUM);
        intent.putExtra("minTime", 10000);
        intent.putExtra("minDistance", 5);
        startService(intent);

        Intent intent2 = new Intent(MainActivitys.this, MenuActivity.class);
        intent2.putExtra("ObjectId", objectId);
        startActivity(intent2);
        finish();

    }

    protected void loginUnSuccessful() {
        Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
        toast.show();
        showAlertDialog(MainActivitys.this, "Login", "Usuario o Password son invalidos.", false);
    }

    /**
     * Clears earlier errors so only the results of this attempt's checks are shown.
     */
    private void clearErrors() {
        mUserNameEditText.setError(null);
        mPasswordEditText.setError(null);
    }

    /**
     * Builds a dialog with only an OK button. If building or showing it throws, the same title and
     * message appear as a long Toast instead.
     */
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setIcon(R.mipmap.ic_launcher);
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alertDialog.create().show();
        } catch (Exception e) {
            Toast.makeText(context, title + ": " + message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used for an existing session. It opens the menu without an ObjectId extra and without
     * starting MiServicioLoc.
     */
    private void showMenuActivity() {
        Intent intent2 = new Intent(MainActivitys.this, MenuActivity.class);
        startActivity(intent2);
    }


    @Override
    public void onBackPressed() {
        // Back closes this activity outright.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause records this class name under lastActivity in the preferences file X.
        SharedPreferences TiempoGuardado = getSharedPreferences("X", MODE_PRIVATE);
        SharedPreferences.Editor editor = TiempoGuardado.edit();
        editor.putString("lastActivity", MainActivitys.this
                .getClass().getName());
        editor.commit();
    }
}
