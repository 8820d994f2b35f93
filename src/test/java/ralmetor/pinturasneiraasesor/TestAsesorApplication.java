package ralmetor.pinturasneiraasesor;

import com.parse.ParseTestAccess;

/**
 * Robolectric uses this in place of AsesorApplication in tests ("Test" + its name): it resets
 * Parse's static state, then the app's own onCreate initializes Parse as on a phone.
 */
public class TestAsesorApplication extends AsesorApplication {
    @Override
    public void onCreate() {
        ParseTestAccess.reset();
        super.onCreate();
    }
}
