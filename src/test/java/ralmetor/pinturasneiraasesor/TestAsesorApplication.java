package ralmetor.pinturasneiraasesor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.parse.ParseTestAccess;

/**
 * Robolectric uses this in place of AsesorApplication in tests ("Test" + its name): it grants the
 * manifest's install-time permissions as a phone does and resets Parse's static state, then the
 * app's own onCreate initializes Parse as on a phone.
 */
public class TestAsesorApplication extends AsesorApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ParseTestAccess.reset();
        super.onCreate();
    }
}
