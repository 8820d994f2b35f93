/*
 * Lets the current Parse user register a client at the device's present position on a map and view
 * the clients already stored on the device for their zone. Location work starts in onMapReady:
 * verifyPermission calls getLastLocation and startLocationUpdates, and both place or move one
 * marker and set the shared ubicacion field. The register button checks the four text fields and
 * ubicacion, then SavingClient looks for a stored client near ubicacion that shares any field and
 * either asks the user what to do or saves a new Clientes row, both locally and for later upload.
 * The load button queries the local datastore for the user's zona and LoadClientes draws one
 * marker per row. EasyPermission asks for fine and then coarse location, and a granted coarse
 * answer recreates the activity so that onCreate can attach the button listeners.
 */
package ralmetor.pinturasneiraasesor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import test.jinesh.easypermissionslib.EasyPermission;

public class ClienteActivity extends Activity implements OnMapReadyCallback, EasyPermission.OnPermissionResult {
    /**
     * Name of the preferences file that onCreate reads the "Zona" value from; that value filters
     * loaded clients and is written onto each saved client.
     */
    public static final String PREFS_UNIDAD = "MiUnidad";
    /**
     * Desired update period of 10,000 ms; FASTEST_INTERVAL lets updates arrive as often as every
     * 5,000 ms when other requests on the device ask for faster ones.
     */
    private static final long INTERVAL = 1000 * 10;
    private static final long FASTEST_INTERVAL = 1000 * 5;
    private static final String TAG = "LocationActivity";
    /**
     * Bundle key under which onSaveInstanceState stores mRequestingLocationUpdates.
     */
    private static final String REQUESTING_LOCATION_UPDATES_KEY = "RalmeTor";
    /**
     * Read from PREFS_UNIDAD in onCreate, but only when a location permission is held; it is used
     * both as the load filter and as the value saved on new clients.
     */
    String zona;
    boolean cancel = false;
    View focusView = null;
    /**
     * Every client marker drawn by the last LoadClientes call, kept so the next call can remove
     * them before redrawing.
     */
    List<Marker> markers = new ArrayList<Marker>();
    private FusedLocationProviderClient mFusedLocationClient;
    private List<ClientesPopulation> clientespopulationlist = null;
    /**
     * Marker instance that ubicacion is set to when the device marker sits at exactly 0,0; the
     * register check compares against this object.
     */
    ParseGeoPoint parseError = new ParseGeoPoint(0.0, 0.0);
    EditText cliente, telefono, contacto, direccion;
    /**
     * Current device position, set by getLastLocation and by the location callback; it becomes a
     * new client's Ubicacion, the centre of the nearby-client query and the position written by
     * Reubicar.
     */
    ParseGeoPoint ubicacion;
    Button registrar, loadClientes;
    LayoutInflater inflater;
    View layout2;
    ProgressDialog mProgressDialog;
    EasyPermission easyPermission;
    /**
     * Holds only the most recently drawn client marker; markers holds all of them.
     */
    Marker marker2;
    List<ParseObject> clientes;
    private GoogleMap map;
    LocationRequest mLocationRequest;
    /**
     * The device's own marker, created by getLastLocation or by the callback's catch block, and
     * moved on each later update.
     */
    Marker marker;
    Boolean mRequestingLocationUpdates = false;
    /**
     * Receives the periodic updates started by startLocationUpdates and processes every location
     * in a batch in order, so the last one sets the final marker position and ubicacion.
     */
    protected LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            for (Location location : locationResult.getLocations()) {
                if (location != null) {
                    LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    try {
                        // When marker is still null because no last known position was available,
                        // setPosition throws and the catch block below creates the marker at this
                        // location instead.
                        marker.setPosition(currentLatLng);
                        // Only an exact 0,0 reading maps to parseError, so the register button
                        // then reports the client as not yet located.
                        if(marker.getPosition().latitude==0.0&&marker.getPosition().longitude==0.0){
                            ubicacion=parseError;
                        }else{
                            ubicacion=new ParseGeoPoint(marker.getPosition().latitude,marker.getPosition().longitude);}

                        // The camera is recentred only in three zoom states: at the map's maximum
                        // or minimum zoom it moves to zoom 15, and at exactly 15 it follows at 15.
                        // Any other level, such as 12 after the user zooms out, leaves the camera
                        // where the user put it.
                        if (map!=null){
                            if (map.getCameraPosition().zoom==map.getMaxZoomLevel()){
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15.0f));}

                            else if (map.getCameraPosition().zoom==map.getMinZoomLevel()){
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15.0f));}

                            else if (map.getCameraPosition().zoom==15.0f){
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, map.getCameraPosition().zoom));}
                        }

                    }catch (Exception e){
                        // Any exception in the block ends here, not only a missing marker; a new
                        // marker is added at this location in each case.
                        e.printStackTrace();
                        Toast.makeText(ClienteActivity.this, getString(R.string.detectando_ubicacion), Toast.LENGTH_SHORT).show();
                        marker = map.addMarker(new MarkerOptions()
                                .snippet(getString(R.string.ubicacion_cliente))
                                .position(new LatLng(location.getLatitude(), location.getLongitude()))
                                .draggable(false).title(getString(R.string.cliente_tittle))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.clientes)));
                    }
                }
            }
        }
    };


    /**
     * Saves the update flag under REQUESTING_LOCATION_UPDATES_KEY before the base class saves the
     * view state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cliente);

        // Only the GPS provider is checked. The dialog offers the system location settings but
        // does not stop the rest of setup.
        if (!checkGPSStatus(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setIcon(R.drawable.info);
            builder.setCancelable(true);
            builder.setTitle(getString(R.string.gps_apagado));
            builder.setMessage(getString(R.string.gps_apagado_message));
            builder.setPositiveButton(getString(R.string.ajustes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(callGPSSettingIntent);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        // Created before any request path can run, because onPermissionResult and
        // requestPermission both use it.
        easyPermission = new EasyPermission();
        cliente = (EditText) findViewById(R.id.etCliente);
        // Name, contact and address are forced to upper case as typed; the phone field has no
        // filter.
        cliente.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        telefono = (EditText) findViewById(R.id.etTeleClient);
        contacto = (EditText) findViewById(R.id.etContacto);
        contacto.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        direccion = (EditText) findViewById(R.id.etDirCliente);
        direccion.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        registrar = (Button) findViewById(R.id.btnRegistrar);
        loadClientes = (Button) findViewById(R.id.btnLoadClientes);

        inflater = getLayoutInflater();
        layout2 = inflater.inflate(R.layout.toast2,
                (ViewGroup) findViewById(R.id.custom_toast_layout_id));

        // On failure, isGooglePlayServicesAvailable has already shown the resolution dialog; a
        // toast is shown and the activity is asked to finish.
        if (!isGooglePlayServicesAvailable()) {
            Toast.makeText(this, "Debe instalar Google Play Services", Toast.LENGTH_LONG).show();
            finish();
        }
        // High-accuracy request with the intervals above, shared by every later
        // startLocationUpdates call.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.gmap);
        // onMapReady is called later with the map, and location work starts there, not in
        // onCreate.
        mapFragment.getMapAsync(this);
        // The setup below runs only when fine or coarse permission is held. Otherwise fine is
        // requested first, and the buttons get no listeners until a granted coarse result
        // recreates the activity and onCreate runs again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            easyPermission.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        }else {
            SharedPreferences settings = getSharedPreferences(PREFS_UNIDAD, MODE_PRIVATE);
            zona = settings.getString("Zona", "");

            registrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Animation boton_anim = AnimationUtils.loadAnimation(ClienteActivity.this, R.anim.button_anim);
                    registrar.setAnimation(boton_anim);
                    registrar.setBackgroundResource(R.drawable.btn_null);
                    registrar.setBackgroundResource(R.drawable.boton_selec);

                    // cancel is reset on each click. Each empty field overwrites focusView, so
                    // focus goes to the last empty one in the order name, address, phone, contact;
                    // for example, with name and phone empty both show errors and phone gets
                    // focus.
                    cancel = false;
                    if (TextUtils.isEmpty(cliente.getText().toString())) {
                        cliente.setError("Debes llenar este campo");
                        focusView = cliente;
                        cancel = true;
                    }

                    if (TextUtils.isEmpty(direccion.getText().toString())) {
                        direccion.setError("Debes llenar este campo");
                        focusView = direccion;
                        cancel = true;
                    }
                    if (TextUtils.isEmpty(telefono.getText().toString())) {
                        telefono.setError("Debes llenar este campo");
                        focusView = telefono;
                        cancel = true;
                    }

                    if (TextUtils.isEmpty(contacto.getText().toString())) {
                        contacto.setError("Debes llenar este campo");
                        focusView = contacto;
                        cancel = true;
                    }
                    // This compares references, not coordinates. Only the parseError instance
                    // itself matches, so another ParseGeoPoint at 0,0 passes this check. No fix
                    // at all (ubicacion still null) counts as not located too.
                    if(ubicacion==null||ubicacion==parseError){
                        Toast.makeText(ClienteActivity.this, "Aun no hemos ubicado el cliente en el mapa", Toast.LENGTH_LONG).show();
                        cancel = true;
                        // Besides cancelling, the activity is rebuilt, so the location flow starts
                        // over from onMapReady before the next attempt.
                        recreate();
                    }
                    if (cancel) {
                        try {
                            // focusView is still null here if no field has been empty since the
                            // activity was created; the resulting exception is caught.
                            focusView.requestFocus();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // The progress dialog stays up until the SavingClient callback dismisses
                        // it in whichever branch it takes.
                        mProgressDialog = new ProgressDialog(ClienteActivity.this);
                        mProgressDialog.setTitle("Espere por favor...");
                        mProgressDialog.setMessage("Comprobando su conexión..." +
                                "Si esta tardando mas de lo normal, verifique su conexión de internet e inténtelo de nuevo.");
                        mProgressDialog.setIndeterminate(false);
                        mProgressDialog.show();
                        // SavingClient reads ubicacion and the four fields when its query
                        // completes, not at click time, so edits made in between are what get
                        // saved.
                        new SavingClient().execute();
                    }
                }
            });
            loadClientes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the local datastore is queried, so the result holds rows pinned on this
                    // device, including clients pinned by SavingClient. Its Zona and Asesor values
                    // match these filters, so new registrations show up.
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Clientes");
                    query.fromLocalDatastore();
                    query.whereEqualTo("Zona", zona);
                    query.whereEqualTo("Asesor", ParseUser.getCurrentUser().getUsername());
                    try {
                        // find() blocks the UI thread until the local query returns. On a
                        // ParseException nothing is redrawn and the previous markers stay.
                        clientes = query.find();
                        // Each row's fields are copied into a ClientesPopulation; the markers
                        // themselves are drawn from clientes.
                        for (ParseObject clienteObj : clientes) {
                            clientespopulationlist = new LinkedList<ClientesPopulation>();
                            final ClientesPopulation fila = new ClientesPopulation();
                            fila.setNombre((String) clienteObj.get("Nombre"));
                            fila.setUbicacion(clienteObj.getParseGeoPoint("Ubicacion"));
                            fila.setDireccion(clienteObj.getString("Direccion"));
                            fila.setContacto(clienteObj.getString("Contacto"));
                            fila.setTelefono(clienteObj.getString("Telefono"));
                            clientespopulationlist.add(fila);
                        }
                        // LoadClientes reads the clientes field assigned just above.
                        LoadClientes();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Below API 23, permission stays 0, which equals PERMISSION_GRANTED, so older devices go
     * straight to getLastLocation and startLocationUpdates. Only the coarse permission is
     * consulted here.
     */
    private void verifyPermission() {
        int permission = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (permission != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else {
            getLastLocation();
            startLocationUpdates();
        }
    }

    /**
     * Asks the fused provider once for its cached position and places the device marker there when
     * the map exists; returns at once when neither location permission is held.
     */
    @SuppressLint("MissingPermission")
    private void getLastLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient.getLastLocation().addOnCompleteListener(this,
                new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        // A successful task can still carry a null result when no cached position
                        // exists. That case is logged, marker stays null, and the first periodic
                        // update creates it through the callback's catch block.
                        if (task.isSuccessful() && task.getResult() != null) {

                            ubicacion = new ParseGeoPoint(task.getResult().getLatitude(),
                                    task.getResult().getLongitude());
                            LatLng currentLatLng = new LatLng(task.getResult().getLatitude(), task.getResult().getLongitude());
                            // Without a map the marker is not created, but ubicacion is still set
                            // above.
                            if (map != null) {
                                marker = map.addMarker(new MarkerOptions()
                                        .snippet(getString(R.string.ubicacion_cliente))
                                        .position(new LatLng(task.getResult().getLatitude(), task.getResult().getLongitude()))
                                        .draggable(false).title(getString(R.string.cliente_tittle))
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.clientes)));
                                if (map.getCameraPosition().zoom == map.getMaxZoomLevel()) {
                                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15.0f));
                                } else if (map.getCameraPosition().zoom == map.getMinZoomLevel()) {
                                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15.0f));
                                } else if (map.getCameraPosition().zoom == 15.0f) {
                                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, map.getCameraPosition().zoom));
                                }
                            }

                        } else {
                            // Failed or empty results are only logged; ubicacion keeps its
                            // previous value.
                            Log.v(TAG, "getLastLocation: exception", task.getException());
                        }
                    }
                });
    }


    /**
     * Requests coarse location; the answer comes back through onPermissionResult.
     */
    private void requestPermission() {
        easyPermission.requestPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

    }

    /**
     * Reports whether the GPS provider is enabled in system settings; network-based location is
     * not considered.
     */
    private static boolean checkGPSStatus(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns true only on ConnectionResult.SUCCESS; for any other status it shows the library's
     * error dialog with request code 0 and returns false.
     */
    private boolean isGooglePlayServicesAvailable() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            GoogleApiAvailability.getInstance().getErrorDialog(this, status, 0).show();
            return false;
        }
    }

    /**
     * Stores the map, turns on zoom controls and, when a location permission is held, the
     * my-location layer and buildings, then starts the location flow. Without permission the map
     * stays plain and no updates start.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        map.setMyLocationEnabled(true);
        map.setBuildingsEnabled(true);
        // Called after map is stored, so getLastLocation and the callback can draw the device
        // marker.
        verifyPermission();
    }



    /**
     * Sends updates built from mLocationRequest to mLocationCallback until stopLocationUpdates or
     * onStop removes them; returns without requesting when neither permission is held.
     */
    @SuppressLint("MissingPermission")
    protected void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                mLocationCallback, null);
    }

    /**
     * Results are passed to easyPermission, which reports them back through onPermissionResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        easyPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The fine-location answer, granted or not, is always followed by a coarse request. Only the
     * coarse answer decides: granted recreates the activity so onCreate attaches the button
     * listeners, denied shows the explanation dialog.
     */
    @Override
    public void onPermissionResult(String permission, boolean isGranted) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                easyPermission.requestPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                break;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                if (isGranted) {
                    recreate();
                } else {
                    showAlertDialog();
                }
        }
    }

    /**
     * Explains the denied permission. Pressing OK recreates the activity, and because the
     * permission is still missing, onCreate asks for it again.
     */
    private void showAlertDialog() {
        AlertDialog.Builder permisos = new AlertDialog.Builder(this);

        permisos.setIcon(R.drawable.info);
        permisos.setTitle(getString(R.string.permisos_tittle));
        permisos.setMessage(getString(R.string.permisos_mensaje));
        permisos.setCancelable(true);
        permisos.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                recreate();
            }
        });
        AlertDialog alertDialog = permisos.create();
        alertDialog.show();
    }

    /**
     * This draws one marker per row of clientes, red when CodigoRojo is true. getBoolean gives
     * false for a missing flag, so such rows get the normal icon.
     */
    public void LoadClientes() {
        try {
            // Every marker of the previous load is removed. On the first call marker2 is null. The
            // exception is caught so that drawing still proceeds.
            for (Marker cargado : markers) {
                cargado.remove();
            }
            markers.clear();
            marker2.remove();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reassigned for each row, between the normal and the red client icon.
        BitmapDescriptor iconPDV;
        for (int i = 0; i < clientes.size(); i++) {
            double latitud, longitud;
            String desc1, titulo, desc2;
            latitud = clientes.get(i).getParseGeoPoint("Ubicacion").getLatitude();
            longitud = clientes.get(i).getParseGeoPoint("Ubicacion").getLongitude();
            titulo = clientes.get(i).get("Nombre").toString();
            desc1 = clientes.get(i).get("Telefono").toString();
            desc2 = clientes.get(i).get("Direccion").toString();
            boolean codigoRojo=clientes.get(i).getBoolean("CodigoRojo");
            if(codigoRojo) {
                iconPDV = BitmapDescriptorFactory.fromResource(R.drawable.cliente_red);
            }else {
                iconPDV = BitmapDescriptorFactory.fromResource(R.drawable.cliente);
            }
            // The snippet joins address and phone with a hyphen, e.g. address "AV 1" and phone
            // "22" give "AV 1-22".
            marker2 = map.addMarker(new MarkerOptions()
                    .position(new LatLng(latitud, longitud)).title(titulo)
                    .icon(iconPDV)
                    .snippet(desc2 + "-" + desc1)
                    .draggable(false));
            // markers keeps each client marker for removal on the next load; marker2 ends up as
            // the last row's marker.
            markers.add(marker2);
        }
    }

    /**
     * Stops updates so the callback does not move the marker while paused, and records this class
     * name as "lastActivity" in the "X" preferences.
     */
    @Override
    protected void onPause() {
        stopLocationUpdates();

        SharedPreferences preferences = getSharedPreferences("X", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lastActivity", this.getClass().getName());
        // commit writes synchronously, so the entry is stored before super.onPause runs.
        editor.commit();

        super.onPause();
    }

    /**
     * Detaches mLocationCallback from the fused provider; onResume and onRestart start updates
     * again.
     */
    protected void stopLocationUpdates() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        Log.d(TAG, "Location update stopped .......................");
    }

    /**
     * Opens MenuActivity with FLAG_ACTIVITY_NEW_TASK, then the super call finishes this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        super.onBackPressed();
    }

    /**
     * Shows the success dialog after a save, with three next steps; id is the icon resource. The
     * try covers both building and showing the dialog.
     */
    public void siguienteActividad(String titulo, String mensaje, int id) {
        try {
            AlertDialog.Builder guardadoConExito = new AlertDialog.Builder(ClienteActivity.this);
            guardadoConExito.setTitle(titulo);
            guardadoConExito.setIcon(id);
            guardadoConExito.setMessage(mensaje);
            // Opens RegistroActivity and finishes this screen.
            guardadoConExito.setPositiveButton("Ir a Registrar una Actividad", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(ClienteActivity.this, RegistroActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            });
            // Returns to MenuActivity and finishes this screen.
            guardadoConExito.setNegativeButton("Regresar a Inicio", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(ClienteActivity.this, MenuActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            });
            guardadoConExito.setNeutralButton("Registrar otro Cliente", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The fields are cleared and the activity is rebuilt, which also starts a new
                    // instance with ubicacion null and no markers, so a new location must arrive
                    // before the next registration passes the check.
                    cliente.setText("");
                    telefono.setText("");
                    contacto.setText("");
                    direccion.setText("");
                    recreate();
                }
            });
            AlertDialog exito = guardadoConExito.create();
            exito.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Runs the duplicate check and the save for the register button.
     */
    private class SavingClient extends AsyncTask<Void, Void, Void> {

        /**
         * Only starts getFirstInBackground and returns null at once; all saving happens later in
         * the done callback, after this task has already finished.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            ParseQuery<ParseObject> queryLocal = ParseQuery.getQuery("Clientes");
            queryLocal.fromLocalDatastore();
            // As at a check-in, only clients within 100 m of the fix count as a possible match.
            queryLocal.whereWithinKilometers("Ubicacion", ubicacion, 0.10);
            queryLocal.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(final ParseObject object, ParseException e) {
                    // e == null means a stored client lies within 100 m of ubicacion.
                    if (e == null) {
                        String nombreClienteParse = object.getString("Nombre").toUpperCase();
                        String nombreClienteAndroid = cliente.getText().toString().toUpperCase();
                        String dirClienteParse = object.getString("Direccion").toUpperCase();
                        String dirClienteAndroid = direccion.getText().toString().toUpperCase();
                        String teleClienteParse = object.getString("Telefono").toUpperCase();
                        String teleClienteAndroid = telefono.getText().toString().toUpperCase();
                        String contClienteParse = object.getString("Contacto").toUpperCase();
                        String contClienteAndroid = contacto.getText().toString().toUpperCase();
                        // A match on any one of the four fields, ignoring case, counts as a
                        // possible duplicate. For example, a nearby stored client with another
                        // name but the same phone triggers the dialog.
                        if (nombreClienteParse.equals(nombreClienteAndroid) || dirClienteParse.equals(dirClienteAndroid) || teleClienteParse.equals(teleClienteAndroid) || contClienteParse.equals(contClienteAndroid)) {
                            mProgressDialog.dismiss();
                            registrar.setBackgroundResource(R.drawable.btn_selec);
                            final AlertDialog.Builder coincidencia = new AlertDialog.Builder(ClienteActivity.this);
                            coincidencia.setTitle("Una coincidencia ha sido encontrada");
                            coincidencia.setMessage("Hemos encontrado una coincidencia. " +
                                    "Un cliente llamado " + object.getString("Nombre").toUpperCase() + " se encuentra muy cerca, " +
                                    "¿que desea hacer? Cancelar el registro o" +
                                    " Registrar de todos modos ya que es un cliente distinto, o" +
                                    " Reubicar la coincidencia en el punto donde Usted esta ahora ubicado.");
                            // Cancel only closes the dialog; the progress dialog was already
                            // dismissed and the form keeps its values.
                            coincidencia.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            // Saves a new client exactly as the no-match branch does, despite the
                            // match.
                            coincidencia.setPositiveButton("Registrar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ParseObject obj = new ParseObject("Clientes");
                                    obj.put("Nombre", cliente.getText().toString());
                                    obj.put("Direccion", direccion.getText().toString());
                                    obj.put("Telefono", telefono.getText().toString());
                                    obj.put("Contacto", contacto.getText().toString());
                                    obj.put("Ubicacion", ubicacion);
                                    obj.put("CodigoRojo",false);
                                    obj.put("Asesor", ParseUser.getCurrentUser().getUsername());
                                    obj.put("Zona", zona);
                                    // pinInBackground makes the row visible to local datastore
                                    // queries such as the load button's; saveEventually queues the
                                    // upload to the server for when a connection allows it.
                                    obj.pinInBackground();
                                    obj.saveEventually();
                                    Toast.makeText(getApplicationContext(), getString(R.string.cliente_guardado), Toast.LENGTH_SHORT).show();
                                    mProgressDialog.dismiss();
                                    registrar.setBackgroundResource(R.drawable.boton_selec);
                                    siguienteActividad(getString(R.string.cliente_exito), getString(R.string.que_desea_ahora), R.drawable.thumb_up);
                                }
                            });
                            coincidencia.setNeutralButton("Reubicar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Moves the found client to ubicacion instead of creating a
                                    // new row; its other fields are left as they were.
                                    object.put("Ubicacion", ubicacion);
                                    object.pinInBackground();
                                    object.saveEventually();
                                    Toast.makeText(getApplicationContext(), "Cliente: " + object.getString("Nombre").toUpperCase() + " reubicado con exito", Toast.LENGTH_SHORT).show();
                                    mProgressDialog.dismiss();
                                    registrar.setBackgroundResource(R.drawable.boton_selec);
                                    siguienteActividad(getString(R.string.cliente_exito), getString(R.string.que_desea_ahora), R.drawable.thumb_up);
                                }
                            });
                            try {
                                coincidencia.create().show();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                        } else {
                            // A nearby client that shares no field is treated as a different
                            // client, and a new row is saved.
                            ParseObject obj = new ParseObject("Clientes");
                            obj.put("Nombre", cliente.getText().toString());
                            obj.put("Direccion", direccion.getText().toString());
                            obj.put("Telefono", telefono.getText().toString());
                            obj.put("Contacto", contacto.getText().toString());
                            obj.put("Ubicacion", ubicacion);
                            // CodigoRojo starts false, so LoadClientes draws new clients with the
                            // normal icon.
                            obj.put("CodigoRojo",false);
                            obj.put("Asesor", ParseUser.getCurrentUser().getUsername());
                            obj.put("Zona", zona);
                            obj.pinInBackground();
                            obj.saveEventually();
                            Toast.makeText(getApplicationContext(), getString(R.string.cliente_guardado), Toast.LENGTH_SHORT).show();
                            mProgressDialog.dismiss();
                            registrar.setBackgroundResource(R.drawable.boton_selec);
                            siguienteActividad(getString(R.string.cliente_exito), getString(R.string.que_desea_ahora), R.drawable.thumb_up);
                        }
                    } else {
                        // Any query error ends here. Parse's getFirst reports an empty result as
                        // an error, so this is also the path when no client is nearby, and the
                        // client is saved as new.
                        ParseObject obj = new ParseObject("Clientes");
                        obj.put("Nombre", cliente.getText().toString());
                        obj.put("Direccion", direccion.getText().toString());
                        obj.put("Telefono", telefono.getText().toString());
                        obj.put("Contacto", contacto.getText().toString());
                        obj.put("Ubicacion", ubicacion);
                        obj.put("CodigoRojo",false);
                        obj.put("Asesor", ParseUser.getCurrentUser().getUsername());
                        obj.put("Zona", zona);
                        obj.pinInBackground();
                        obj.saveEventually();
                        Toast.makeText(getApplicationContext(), getString(R.string.cliente_guardado), Toast.LENGTH_SHORT).show();
                        mProgressDialog.dismiss();
                        registrar.setBackgroundResource(R.drawable.boton_selec);
                        siguienteActividad(getString(R.string.cliente_exito), getString(R.string.que_desea_ahora), R.drawable.thumb_up);
                    }
                }
            });
            // No result is produced; the AsyncTask has no onPostExecute.
            return null;
        }
    }

    /**
     * Updates are removed here as well as in onPause.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop fired ..............");
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        Log.d(TAG, "isConnected false: ");
    }

    /**
     * When returning from the stopped state, the activity is recreated, and the last position and
     * periodic updates are requested again.
     */
    @Override
    public void onRestart(){
        super.onRestart();
        recreate();
        Log.d(TAG, "onStart fired ..............");
        getLastLocation();
        startLocationUpdates();
    }
    /**
     * Updates start again here after onPause stopped them. The first start comes from onMapReady
     * through verifyPermission, since the callback draws on the map.
     */
    @Override
    public void onResume(){
        super.onResume();
        if (map != null) {
            startLocationUpdates();
        }
        Log.d(TAG, "Location update resumed .....................");
    }

}
