/*
 * A started service that keeps requesting location updates and writes each fix to the advisor's
 * Usuario row on the Parse server. onStartCommand reads the update settings from the intent
 * extras, picks the best enabled provider for them and registers one listener. guardarUbicacion
 * turns each fix into a GeoPoint on a pointer-only Usuario object, whose id is the "ObjectId" key
 * in the "MiUnidad" preferences. onDestroy removes the listener, and a repeated start replaces it.
 */
package ralmetor.pinturasneiraasesor;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

/**
 * Background location tracking. The starting intent carries int extras criteriaAccuracy,
 * criteriaPower, minTime and minDistance; each fix from the best provider is stored as
 * "Ubicacion" on the advisor's Usuario row (the "ObjectId" in the "MiUnidad" preferences).
 */
public class MiServicioLoc extends Service {

    public static final String PREFS_UNIDAD = "MiUnidad";
    LocationManager locationManager;
    LocationListener locationListener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service stops unless fine or coarse location permission is granted; requesting
        // updates without either would throw a SecurityException.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Criteria criteria = new Criteria();
        // Missing extras fall back to medium accuracy and medium power, a 10000 ms minimum
        // interval and a 5 m minimum distance between updates.
        criteria.setAccuracy(intent.getIntExtra("criteriaAccuracy", Criteria.ACCURACY_MEDIUM));
        criteria.setPowerRequirement(intent.getIntExtra("criteriaPower", Criteria.POWER_MEDIUM));
        int minTime = intent.getIntExtra("minTime", 10000);
        int minDistance = intent.getIntExtra("minDistance", 5);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Passing true limits the choice to enabled providers. A null result means none fits, so
        // the service stops rather than waiting.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A new start replaces the updates of the previous one with the new extras.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                guardarUbicacion(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener);
        // If the system kills the service, START_REDELIVER_INTENT restarts it with the same
        // intent, so the same extras are read again.
        return START_REDELIVER_INTENT;
    }

    private void guardarUbicacion(Location location) {
        SharedPreferences settings = getSharedPreferences(PREFS_UNIDAD, MODE_PRIVATE);
        String objectId = settings.getString("ObjectId", null);
        // With no stored Usuario id, for example before any login has saved one, the fix is
        // dropped.
        if (objectId == null) {
            return;
        }
        // createWithoutData builds a reference by id without fetching the row, so the save sends
        // only the changed Ubicacion field. saveEventually queues the save and sends it once the
        // server can be reached.
        ParseObject usuario = ParseObject.createWithoutData("Usuario", objectId);
        usuario.put("Ubicacion", new ParseGeoPoint(location.getLatitude(), location.getLongitude()));
        usuario.saveEventually();
    }

    @Override
    public void onDestroy() {
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
        super.onDestroy();
    }
}
