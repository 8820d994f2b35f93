package ralmetor.pinturasneiraasesor;

import android.app.Application;

import com.parse.Parse;

/**
 * Starts Parse with the local datastore on, so the screens can pin and query offline. The server
 * URL, application id and client key come from the app's resources.
 */
public class AsesorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
    }
}
