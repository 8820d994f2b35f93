/*
 * Runs a check-in screen where the current user opens and closes daily activities (client visits,
 * lunch, messaging, office or bank) on a map. Each activity is a Parse Gestion object pinned to
 * the local datastore. Opening one writes a starred Gestion value with hora_checkOut Sin definir,
 * and closing it stamps the check-out date and time and replaces the starred value with a final
 * one. actividadAbierta refuses a new activity while such an open record exists for today, and
 * clientIn keeps the key of the record opened in this instance for the check-out buttons, while
 * taps on starred markers find the open record by its Gestion value instead. Fused location
 * updates keep location and myloc current between onStart/onResume and onPause/onStop. A second,
 * bordered map shows the day's planned route and the user's GeoFence polygon.
 */
package ralmetor.pinturasneiraasesor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import test.jinesh.easypermissionslib.EasyPermission;

/**
 * Acts as the map-ready callback for the main map and as the receiver of per-permission results
 * from the EasyPermission helper. Most state lives in fields shared by click handlers and by
 * asynchronous Parse and location callbacks, so values such as clientIn, location, the mixto flags
 * and the active marker click listener depend on which callback ran last.
 */
public class RegistroActivity extends Activity implements OnMapReadyCallback, EasyPermission.OnPermissionResult {

    /**
     * Log tag for the location lifecycle messages and the polygon trace in setInicial.
     */
    private static final String TAG = "LocationActivity";

    /**
     * Alphabet for getRandomString: 62 characters, made of 10 digits, 26 lower-case letters and 26
     * upper-case letters including Ñ, so each draw picks one entry with probability 1/62.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnmQWERTYIOPASDFGHJKLÑZXCVBNM";
    /**
     * Main map from the gmap fragment, holding today's Gestion markers, zone clients and nearby
     * clients; it is assigned in onMapReady and stays null until that callback has run.
     */
    private GoogleMap map;
    /**
     * Route map from the gmap2 fragment, assigned in its own ready callback and drawn by
     * setInicial with planned stops, the route line and the GeoFence polygon.
     */
    private GoogleMap map2;
    /**
     * Name of the preferences file whose Zona entry selects the clients LoadClientes shows; when
     * the entry is absent, the zone defaults to Zona1.
     */
    public static final String PREFS_UNIDAD="MiUnidad";
    /**
     * Each holds only the most recently added marker: marker from LoadVisitas or LoadClientes,
     * marker2 from setInicial, marker3 from the nearby-client search.
     */
    Marker marker, marker2, marker3;
    /**
     * Latest fix as a LatLng, seeded in onCreate from the LocationManager's cached fix and
     * refreshed by getLastLocation and by each fused update; the location callback recentres the
     * camera on it.
     */
    LatLng myloc;
    /**
     * Check-in buttons and their matching check-out buttons; metodoSalida reads the visibility of
     * the Out buttons to tell whether an activity is still open on screen.
     */
    Button cliente, lunch, cyber, oficina, clienteOut, lunchOut, cyberOut, oficinaOut;
    /**
     * Reused for the custom toasts built from layout and layout2.
     */
    Toast toast;
    /**
     * Inflated custom toast views: layout for the notice after a successful nearby-client search,
     * layout2 for the fallback when the no-connection dialog cannot be shown.
     */
    View layout, layout2;
    LayoutInflater inflater;
    /**
     * When checked, adds every client of the stored zone through LoadClientes; when unchecked,
     * takes them off again with removeMarkers.
     */
    ToggleButton loadCliente;
    /**
     * tempObjectId of the activity opened in this instance, set only after that record's pin
     * succeeds and read by the four check-out buttons to find it again. It is not saved in the
     * instance state, so after recreate it is null until the next check-in.
     */
    String clientIn;
    /**
     * Fragment holding the route map; its view starts INVISIBLE and is toggled from the rutero
     * menu item and hidden again by the client button.
     */
    private MapFragment mMapFragment;
    /**
     * Latest full Location from the fused client; the check-in buttons test it for null before
     * writing a record, and the lunch, messaging and office paths place their markers at it.
     */
    Location location;
    /**
     * Built in onCreate with a 10 s interval, a 5 s fastest interval and high accuracy, and passed
     * to every requestLocationUpdates call.
     */
    LocationRequest mLocationRequest;
    /**
     * Zone read from PREFS_UNIDAD in onCreate and used as an exact-match filter in LoadClientes.
     */
    String zona;
    /**
     * Set while computing a client check-out and read in its save callback: mixto marks venta with
     * cobro, mixto2 marks otro with exactly one of venta or cobro. Each true flag adds one extra
     * closed Gestion record after the main record pins.
     */
    boolean mixto, mixto2;
    /**
     * Captured once when the activity object is constructed; its username stamps every new Gestion
     * record and filters LoadVisitas and the starred-marker lookups.
     */
    final ParseUser currentUser = ParseUser.getCurrentUser();
    /**
     * Markers drawn by LoadVisitas, appended on every reload; map.clear takes them off the map but
     * does not empty this list.
     */
    List<Marker> markers = new ArrayList<>();
    /**
     * Zone client markers from LoadClientes; removeMarkers removes each from the map and empties
     * the list.
     */
    List<Marker> markers2 = new ArrayList<>();
    /**
     * Nearby client markers from the check-in search, cleared before each search so their indexes
     * match the positions of the clients returned.
     */
    List<Marker> markers3 = new ArrayList<>();
    /**
     * Planned-stop markers drawn on the route map by setInicial.
     */
    List<Marker> markersRuta = new ArrayList<>();
    /**
     * Spinner shown while the nearby-client search runs.
     */
    ProgressBar loading;
    /**
     * Recreated for every planned stop in setInicial, each time holding all route points so far.
     */
    PolylineOptions mpolylineOptions;
    /**
     * Draggable client popups created by the nearby-client search; they are dismissed after a
     * check-in and when leaving mid-selection.
     */
    ArrayList<PopupWindow> popups;
    /**
     * Fused location client created in onCreate, used for the cached last fix and for the periodic
     * updates delivered to mLocationCallback.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Set by the check-out validation to the last field flagged as missing.
     */
    View focusView = null;
    /**
     * Marks a check-out with venta, cobro and otro all ticked, which adds two extra closed Gestion
     * records after the main one pins.
     */
    boolean mixto3 = false;
    /**
     * Written into the instance state under REQUESTING_LOCATION_UPDATES_KEY by
     * onSaveInstanceState.
     */
    Boolean mRequestingLocationUpdates = false;
    private static final String REQUESTING_LOCATION_UPDATES_KEY = "RalmeTor" ;
    /**
     * Requested update interval in milliseconds, so one update about every 10 s.
     */
    private static final long INTERVAL = 10000;
    /**
     * Fastest update rate in milliseconds; the fused provider may deliver fixes as often as every
     * 5 s when they are available sooner than the 10 s interval.
     */
    private static final long FASTEST_INTERVAL = 5000;

    /**
     * Icon for the current nearby-client marker, chosen per client: cliente_red when CodigoRojo is
     * true, otherwise cliente.
     */
    BitmapDescriptor icono;
    /**
     * Helper used to issue runtime permission requests; onRequestPermissionsResult forwards raw
     * results to it, and this class receives per-permission outcomes in onPermissionResult.
     */
    EasyPermission easyPermission;
    /**
     * Route points accumulated by setInicial, one per planned stop in query order; each new
     * polyline is drawn through all of them.
     */
    ArrayList<LatLng> points2;

    /**
     * Handles each batch of fused fixes. For every non-null fix it updates myloc and location,
     * then moves the main map only when its zoom is exactly the maximum, the minimum or 15, and in
     * each of those cases it centres on the fix at zoom 15. A user who zoomed to 17, for example,
     * keeps the camera where it is. When a batch holds several fixes they are applied in order, so
     * the last one is what the fields keep.
     */
    protected LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            for (Location location : locationResult.getLocations()) {
                // Update UI with location data
                if (location != null) {
                    myloc = new LatLng(location.getLatitude(), location.getLongitude());
                    RegistroActivity.this.location = location;
                    if (map != null) {

                        if (map.getCameraPosition().zoom == map.getMaxZoomLevel()) {
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(myloc, 15));

                        } else if (map.getCameraPosition().zoom == map.getMinZoomLevel()) {
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(myloc, 15));
                        }

                        else if (map.getCameraPosition().zoom == 15) {
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(myloc, map.getCameraPosition().zoom));
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the screen and wires every button. With neither location permission held it only
     * starts a permission request and returns, leaving the maps, popups list and listeners unset;
     * onPermissionResult later recreates the activity so this method runs in full. Both maps load
     * asynchronously, and the route and today's visits are only loaded from their map-ready
     * callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);

        // A disabled GPS provider only shows a cancellable dialog offering the location settings
        // screen; the rest of setup goes on either way.
        if (!checkGPSStatus(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.info);
            builder.setCancelable(true);
            builder.setTitle(getString(R.string.gps_apagado));
            builder.setMessage(getString(R.string.gps_apagado_message));
            builder.setPositiveButton(getString(R.string.ajustes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        // Without Play Services, isGooglePlayServicesAvailable has already shown the library's
        // resolution dialog; a toast is added and the screen is finished.
        if (!isGooglePlayServicesAvailable()) {
            Toast.makeText(this, "Debe instalar Google Play Services", Toast.LENGTH_LONG).show();
            finish();
        }
        easyPermission = new EasyPermission();
        // High-accuracy request at a 10 s interval with a 5 s floor; startLocationUpdates hands it
        // to the fused client together with mLocationCallback.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        cliente = (Button) findViewById(R.id.btnCliente);
        lunch = (Button) findViewById(R.id.btnLunch);
        cyber = (Button) findViewById(R.id.btnCyber);
        oficina = (Button) findViewById(R.id.btnOficina);
        clienteOut = (Button) findViewById(R.id.btnClienteOut);
        lunchOut = (Button) findViewById(R.id.btnLunchOut);
        cyberOut = (Button) findViewById(R.id.btnCyberOut);
        oficinaOut = (Button) findViewById(R.id.btnOficinaOut);
        loadCliente=(ToggleButton)findViewById(R.id.btnLoadCustomer);
        inflater = getLayoutInflater();
        layout = inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.custom_toast_layout_id));
        layout2 = inflater.inflate(R.layout.toast2, (ViewGroup) findViewById(R.id.custom_toast_layout_id));
        loading=(ProgressBar)findViewById(R.id.pBReg);


        // An empty Criteria together with false for enabledOnly lets getBestProvider pick among
        // every provider, enabled or not.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        // Needs at least one of fine or coarse location. With neither, it requests fine and stops
        // here; onPermissionResult then requests coarse and recreates the activity once coarse is
        // granted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


            easyPermission.requestPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
            return;
        }
        // Seeds myloc from the chosen provider's cached fix when there is one. The location field
        // stays null here, so the check-in buttons still wait for a fix from the fused client.
        Location lastKnownLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
        if (lastKnownLocation != null) {
            double latitude = lastKnownLocation.getLatitude();
            double longitude = lastKnownLocation.getLongitude();

            myloc=new LatLng(latitude, longitude);
        }
        // The main map's ready callback is this activity's onMapReady, which stores map and wires
        // its info window handler.
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.gmap);
        mapFragment.getMapAsync(RegistroActivity.this);

        // Starts empty on each creation, so a recreate draws the route from scratch.
        points2 = new ArrayList<>();

        popups=new ArrayList<>();

        // The route map stores map2 and calls verifyPermission too, so once both maps are ready
        // the fused client has been asked for updates from each callback.
        mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.gmap2);
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map2 = googleMap;
                verifyPermission();
            }
        });
        // Before API 16 (Jelly Bean) only setBackgroundDrawable exists; both branches install the
        // same Border drawable as the route map's frame.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mMapFragment.getView().setBackgroundDrawable(new Border(Color.RED, 10));
        } else {
            mMapFragment.getView().setBackground(new Border(Color.RED, 10));
        }
        // Padding of 10 on each side keeps the map content inset from the frame drawn by Border
        // with its stroke width of 10.
        mMapFragment.getView().setPadding(10, 10, 10, 10);
        // Hidden at start; the rutero menu item shows it, and the client button hides it again
        // before a search.
        mMapFragment.getView().setVisibility(View.INVISIBLE);


        final Runnable cargarRuta = new Runnable(){
            @Override
            public void run() {
                setInicial();
            }
        };
        // AsyncTask.execute runs each on the AsyncTask executor. setInicial and LoadVisitas only
        // start background queries, and their callbacks do the drawing, so each is started once
        // its map is ready.
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                AsyncTask.execute(cargarRuta);
            }
        });

        // Zone filter for LoadClientes, read here once; a change to the stored zone takes effect
        // only after the activity is created again.
        SharedPreferences settings = getSharedPreferences(PREFS_UNIDAD, MODE_PRIVATE);
        zona=settings.getString("Zona", "Zona1");

        final Runnable cargarVisitas = new Runnable(){
            @Override
            public void run() {
                LoadVisitas();
            }
        };
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                AsyncTask.execute(cargarVisitas);
            }
        });

        // Checking adds every zone client; unchecking calls removeMarkers, which takes them off
        // and empties markers2, so the next check starts from none.
        loadCliente.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    LoadClientes();
                }else {
                    removeMarkers();
                }
            }
        });

        // Starts choosing a client to visit. It needs a fused fix, hides the other check-ins and
        // the route map, and refuses when today already has an open record. Otherwise it searches
        // the user's pinned Clientes within 100 m of the fix, draws a Visita marker and a
        // draggable popup for each, and installs the marker click handler that turns a tapped
        // Visita marker into a new open client record.
        cliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (location!=null) {
                    // The client button is enabled again only by the client check-out button;
                    // metodoSalida treats a GONE client button as a selection still in progress.
                    cliente.setEnabled(false);
                    cliente.setVisibility(View.GONE);
                    lunch.setVisibility(View.GONE);
                    cyber.setVisibility(View.GONE);
                    oficina.setVisibility(View.GONE);
                    loading.setVisibility(View.VISIBLE);
                    if (mMapFragment.isVisible()) {
                        mMapFragment.getView().setVisibility(View.INVISIBLE);
                    }

                    // actividadAbierta runs a synchronous local query on this thread before
                    // anything on the map changes.
                    if (actividadAbierta()) {
                        loading.setVisibility(View.GONE);
                        MensajeActividadAbierta("Tienes actividades abiertas", "Por favor cierra tus visitas previas para poder continuar", "Cerrar visita anterior");
                    } else {

                        // Zone markers and the previous search's markers go first; emptying
                        // markers3 makes each new marker's index in it equal the client's position
                        // in objects.
                        removeMarkers();
                        markers3.clear();

                        // Background tracking by MiServicioLoc stops as a check-in begins; every
                        // check-out path, and the starred-marker handler, starts it again with the
                        // same extras.
                        stopService(new Intent(getBaseContext(), MiServicioLoc.class));

                        ParseGeoPoint clienteIn = new ParseGeoPoint(location.getLatitude(), location.getLongitude());

                        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Clientes");
                        parseQuery.fromLocalDatastore();
                        parseQuery.whereEqualTo("Asesor", ParseUser.getCurrentUser().getUsername());
                        // A radius of 0.10 km means only clients stored within 100 m of the
                        // current fix are returned.
                        parseQuery.whereWithinKilometers("Ubicacion", clienteIn, 0.10);
                        parseQuery.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(final List<ParseObject> objects, ParseException e) {
                                // Only a successful search with at least one client is drawn; an
                                // empty list and every error both go to the branch below.
                                if (e == null && !objects.isEmpty()) {
                                    for (int i = 0; i < objects.size(); i++) {

                                        final double myLat3 = objects.get(i).getParseGeoPoint("Ubicacion").getLatitude();
                                        final double myLong3 = objects.get(i).getParseGeoPoint("Ubicacion").getLongitude();
                                        final String cliente = objects.get(i).get("Nombre").toString();
                                        String telefono = objects.get(i).get("Telefono").toString();
                                        String direccion = objects.get(i).get("Direccion").toString();
                                        // CodigoRojo true selects the red client icon; false or a
                                        // missing value selects the normal one.
                                        if (objects.get(i).getBoolean("CodigoRojo")){

                                            icono = BitmapDescriptorFactory.fromResource(R.drawable.cliente_red);

                                        }else{

                                            icono = BitmapDescriptorFactory.fromResource(R.drawable.cliente);

                                        }
                                        // The Visita prefix in the title is what the marker click
                                        // and info window handlers test to offer a check-in, and
                                        // this same title is later stored in the record's Cliente
                                        // field.
                                        marker3 = map.addMarker(
                                                new MarkerOptions().position(new LatLng(myLat3, myLong3))
                                                        .title("Visita a " + cliente)
                                                        .icon(icono)
                                                        .snippet(direccion + "-" + telefono)
                                                        .draggable(false));
                                        // The map keeps only one info window open at a time, so
                                        // after the loop the window of the last client drawn is
                                        // the one left open.
                                        marker3.showInfoWindow();
                                        markers3.add(marker3);
                                        // Hides the spinner as soon as the first client is drawn;
                                        // later passes set the same state again.
                                        loading.setVisibility(View.GONE);

                                        // pos is this client's index; markers3 was emptied before
                                        // the search and gains one entry per pass, so
                                        // markers3.get(pos) is this client's marker.
                                        final int pos=i;
                                        LayoutInflater layoutInflater
                                                = (LayoutInflater) getBaseContext()
                                                .getSystemService(LAYOUT_INFLATER_SERVICE);
                                        final View popupView = layoutInflater.inflate(R.layout.popup, null);
                                        final PopupWindow popupWindow = new PopupWindow(
                                                popupView,
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        TextView textClient = (TextView)popupView.findViewById(R.id.textCustomer);
                                        textClient.setText(cliente);
                                        // Tapping the client's name in the popup opens that
                                        // marker's info window and zooms the main map to 14 on the
                                        // client's stored position.
                                        textClient.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                markers3.get(pos).showInfoWindow();
                                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLat3, myLong3), 14.0f));
                                            }
                                        });
                                        // The close button only dismisses this popup; it stays in
                                        // popups, and dismissing it again later has no further
                                        // effect.
                                        Button btnCerrar = (Button)popupView.findViewById(R.id.btnCerrar);
                                        btnCerrar.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                popupWindow.dismiss();
                                            }
                                        });

                                        // Anchored below the route map view, 10 px to the right
                                        // and 300 px up; every popup uses the same anchor and
                                        // offsets, so they open stacked on top of each other until
                                        // dragged.
                                        popupWindow.showAsDropDown(mMapFragment.getView(), 10, -300);
                                        popups.add(popupWindow);

                                        // Lets the user drag the popup around the screen
                                        popupView.setOnTouchListener(new View.OnTouchListener() {
                                            // orgX and orgY hold the touch point inside the popup
                                            // at ACTION_DOWN, that is, where the user grabbed it.
                                            private int orgX, orgY;
                                            private int offsetX, offsetY;

                                            public boolean onTouch(View v, MotionEvent event) {

                                                switch (event.getAction()) {
                                                    case MotionEvent.ACTION_DOWN:
                                                        orgX = (int) event.getX();
                                                        orgY = (int) event.getY();
                                                        break;
                                                    case MotionEvent.ACTION_MOVE:
                                                        // Subtracting the grab point keeps that point under
                                                        // the finger. Grabbing at (20, 15) inside the popup
                                                        // with the finger at screen position (300, 500)
                                                        // moves the popup to (280, 485). Width and height of
                                                        // -1 keep the popup's current size.
                                                        offsetX = (int) event.getRawX() - orgX;
                                                        offsetY = (int) event.getRawY() - orgY;
                                                        popupWindow.update(offsetX, offsetY, -1, -1, true);
                                                        break;
                                                }
                                                // Returning true claims each event that reaches the
                                                // popup's background, so ACTION_MOVE events keep
                                                // arriving during the drag; clickable children such
                                                // as the name and the close button handle their own
                                                // touches first.
                                                return true;
                                            }
                                        });

                                    }

                                    // Shows the nearby-clients toast from layout, centred
                                    // vertically at the right edge, for a long duration.
                                    if (!objects.isEmpty()) {
                                        toast = new Toast(getApplicationContext());
                                        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0);
                                        toast.setDuration(Toast.LENGTH_LONG);
                                        toast.setView(layout);
                                        toast.show();
                                    }
                                } else {
                                    // A lost connection offers a retry. No client nearby, or any
                                    // other error, shows the no-results dialog, whose choices either
                                    // close this screen or go to register a new client.
                                    if (e != null && e.getCode() == ParseException.CONNECTION_FAILED) {
                                        noInternet();
                                    } else {
                                        loading.setVisibility(View.GONE);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistroActivity.this);
                                        builder.setIcon(R.drawable.cliente_null);
                                        builder.setTitle("Sin resultados");
                                        builder.setMessage("No hay clientes registrados cerca de su ubicación, Intentamos ubicar los 20 más cercanos sin ningun exito. Si se trata de un nuevo cliente proceda a registrarlo.");
                                        builder.setCancelable(false);
                                        builder.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                                        // The new-client choice opens ClienteActivity and closes
                                        // this screen; since both choices finish and the dialog
                                        // cannot be cancelled, this screen always closes from
                                        // here.
                                        builder.setPositiveButton("Ir a registrar, es nuevo cliente.", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent=new Intent(RegistroActivity.this, ClienteActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                        builder.create();
                                        builder.show();
                                    }
                                }
                            }
                        });
                        // Installed at click time and replacing whatever handler LoadVisitas set,
                        // because a map keeps a single marker click listener; a later LoadVisitas
                        // run replaces this one in turn.
                        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(final Marker clickedmarker) {
                                // A Visita marker asks for confirmation before opening a record;
                                // any other marker just shows its info window. Returning false
                                // keeps the map's default behaviour, which also centres on the
                                // marker and shows its window.
                                if (clickedmarker.getTitle().startsWith("Visita")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(RegistroActivity.this);
                                    builder.setTitle("Selecion de Cliente");
                                    builder.setIcon(R.drawable.cliente_xxd);
                                    builder.setMessage("Desea registrar la " + clickedmarker.getTitle());
                                    builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The record keeps the client's stored position taken
                                            // from the marker, not the user's current fix.
                                            ParseGeoPoint clienteIn = new ParseGeoPoint(clickedmarker.getPosition().latitude, clickedmarker.getPosition().longitude);

                                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                                            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm");
                                            final String currentDate = simpleDateFormat.format(new Date());
                                            final String currentTime = simpleDateFormat2.format(new Date());

                                            // New open client record: the starred Gestion and
                                            // hora_checkOut Sin definir mark it open for
                                            // actividadAbierta and for the *A branch in
                                            // LoadVisitas. tempObjectId is a random 10-character
                                            // key, and it is the value clienteOut later looks the
                                            // record up by.
                                            final ParseObject registro = new ParseObject("Gestion");
                                            registro.put("User", currentUser.getUsername());
                                            registro.put("tempObjectId", getRandomString(10));
                                            registro.put("Coord_Actividad", clienteIn);
                                            registro.put("checkIn_Fecha", currentDate);
                                            registro.put("hora_checkIn", currentTime);
                                            registro.put("Tipo", "cliente");
                                            registro.put("Gestion", "*Actividad sin definir");
                                            registro.put("Monto_Desc", "");
                                            registro.put("Cliente", clickedmarker.getTitle());
                                            registro.put("hora_checkOut", "Sin definir");
                                            // All follow-up waits for the local pin: only on
                                            // success are the control broadcast sent, the map
                                            // cleared and reloaded, the check-out button shown,
                                            // clientIn set and the popups dismissed. On failure
                                            // nothing else happens.
                                            registro.pinInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e == null) {
                                                        Toast.makeText(RegistroActivity.this, "Actividad Registrada: " + clickedmarker.getTitle(), Toast.LENGTH_LONG).show();

                                                        // Sends the start broadcast with this check-in time
                                                        // as HH:mm text; this path sends no stop broadcast
                                                        // first, unlike the info window path in onMapReady.
                                                        controlVisit(currentTime);
                                                        // Clearing removes everything drawn, including the
                                                        // nearby Visita markers, so LoadVisitas redraws only
                                                        // today's Gestion records, now including this open
                                                        // visit.
                                                        map.clear();
                                                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(clickedmarker.getPosition().latitude, clickedmarker.getPosition().longitude), 14.0f));
                                                        clienteOut.setVisibility(View.VISIBLE);
                                                        LoadVisitas();
                                                        clientIn = registro.getString("tempObjectId");
                                                        // Popups sit in their own windows, so clearing the
                                                        // map leaves them showing; each is dismissed here,
                                                        // while the list itself keeps its entries.
                                                        for (int i = 0; i < popups.size(); i++) {
                                                            popups.get(i).dismiss();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.create();
                                    builder.show();
                                } else {

                                    clickedmarker.showInfoWindow();
                                }
                                return false;
                            }

                        });
                    }
                }else{
                    // With no fused fix yet, it only offers the location settings screen; nothing
                    // is registered.
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegistroActivity.this);
                    builder.setIcon(R.drawable.info);
                    builder.setCancelable(true);
                    builder.setTitle(getString(R.string.gps_tittle));
                    builder.setMessage(getString(R.string.gps_message));
                    builder.setPositiveButton("AJUSTES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        // Opens a lunch record. The open-record check runs first, then the fix check. The buttons
        // switch and the lunch marker is drawn at once, while the control broadcasts and clientIn
        // wait for the pin to succeed.
        lunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation myanim = AnimationUtils.loadAnimation(RegistroActivity.this, R.anim.button_anim);
                lunch.setAnimation(myanim);

                if (actividadAbierta()) {
                    MensajeActividadAbierta("Tienes actividades abiertas", "Por favor cierra tus visitas previas para poder continuar", "Cerrar visita anterior");
                } else if (location == null) {
                    // No fix yet: nothing is registered and the buttons stay as they are.
                    Toast.makeText(RegistroActivity.this, getString(R.string.gps_message), Toast.LENGTH_LONG).show();
                } else {
                    lunch.setVisibility(View.GONE);
                    lunchOut.setVisibility(View.VISIBLE);
                    // The other check-ins go INVISIBLE, not GONE, so the button row keeps its
                    // layout and metodoSalida's GONE test for an unfinished client selection does
                    // not match.
                    cliente.setVisibility(View.INVISIBLE);
                    cyber.setVisibility(View.INVISIBLE);
                    oficina.setVisibility(View.INVISIBLE);

                    // Tracking stops while the lunch is open; lunchOut or the *L marker branch
                    // starts it again.
                    stopService(new Intent(getBaseContext(), MiServicioLoc.class));

                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15.0f));
                    map.addMarker(new MarkerOptions()
                            .position(new LatLng(location.getLatitude(), location.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.lunch_out_marker)).draggable(false));


                    ParseGeoPoint clienteIn = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
                    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                    final SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm");
                    final String currentDate = simpleDateFormat.format(new Date());
                    final String currentTime = simpleDateFormat2.format(new Date());

                    // Lunch record: Tipo lunch, starred *Lunch and both check-out fields Sin
                    // definir, which lunchOut or the *L marker branch later overwrite.
                    final ParseObject registro = new ParseObject("Gestion");
                    registro.put("User", currentUser.getUsername());
                    registro.put("tempObjectId", getRandomString(10));
                    registro.put("Coord_Actividad", clienteIn);
                    registro.put("checkIn_Fecha", currentDate);
                    registro.put("hora_checkIn", currentTime);
                    registro.put("Tipo", "lunch");
                    registro.put("checkOut_Fecha", "Sin definir");
                    registro.put("hora_checkOut", "Sin definir");
                    registro.put("Gestion", "*Lunch");
                    registro.put("Cliente", "");
                    registro.put("Monto_Desc", "");
                    registro.pinInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {

                                // Sends the stop broadcast and then the start broadcast carrying
                                // this check-in time.
                                stopControlVisit();
                                controlVisit(currentTime);
                                // clientIn now points at this lunch record, which lunchOut finds
                                // by tempObjectId.
                                clientIn = registro.getString("tempObjectId");
                                Toast.makeText(RegistroActivity.this, "Actividad registrada con Exito: Ingreso Almuerzo", Toast.LENGTH_LONG).show();

                            }
                        }
                    });
                }
            }
        });

        // Same flow as lunch with Tipo mensajeria and the starred *Mensajeria value, closed later
        // by cyberOut or the *M marker branch.
        cyber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation myanim = AnimationUtils.loadAnimation(RegistroActivity.this, R.anim.button_anim);
                cyber.setAnimation(myanim);

                if (actividadAbierta()) {
                    MensajeActividadAbierta("Tienes actividades abiertas", "Por favor cierra tus visitas previas para poder continuar", "Cerrar visita anterior");
                } else if (location == null) {
                    // No fix yet: nothing is registered and the buttons stay as they are.
                    Toast.makeText(RegistroActivity.this, getString(R.string.gps_message), Toast.LENGTH_LONG).show();
                } else {
                    cyber.setVisibility(View.GONE);
                    cyberOut.setVisibility(View.VISIBLE);
                    lunch.setVisibility(View.INVISIBLE);
                    cliente.setVisibility(View.INVISIBLE);
                    oficina.setVisibility(View.INVISIBLE);

                    stopService(new Intent(getBaseContext(), MiServicioLoc.class));

                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15.0f));
                    map.addMarker(new MarkerOptions()
                            .position(new LatLng(location.getLatitude(), location.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.cyber_out_marker)).draggable(false));


                    ParseGeoPoint clienteIn = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
                    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                    final SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm");
                    final String currentDate = simpleDateFormat.format(new Date());
                    final String currentTime = simpleDateFormat2.format(new Date());

                    final ParseObject registro = new ParseObject("Gestion");
                    registro.put("User", currentUser.getUsername());
                    registro.put("tempObjectId", getRandomString(10));
                    registro.put("Coord_Actividad", clienteIn);
                    registro.put("checkIn_Fecha", currentDate);
                    registro.put("hora_checkIn", currentTime);
                    registro.put("Tipo", "mensajeria");
                    registro.put("checkOut_Fecha", "Sin definir");
                    registro.put("hora_checkOut", "Sin definir");
                    registro.put("Gestion", "*Mensajeria");
                    registro.put("Cliente", "");
                    registro.put("Monto_Desc", "");
                    registro.pinInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {

                                stopControlVisit();
                                controlVisit(currentTime);
                                clientIn = registro.getString("tempObjectId");
                                Toast.makeText(RegistroActivity.this, "Actividad Registrada con Exito: Ingreso Mensajeria", Toast.LENGTH_LONG).show();

                            }
                        }
                    });
                }
            }
        });

        // Office or bank check-in. After the open-record and fix checks it centres the map and
        // stops tracking, captures position, date and time, then asks which one; both choices
        // write Tipo oficina and differ only in the starred Gestion value. Unlike lunch and
        // messaging, the buttons switch and the marker is drawn only after the pin succeeds.
        oficina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (actividadAbierta()) {
                    MensajeActividadAbierta("Tienes actividades abiertas", "Por favor cierra tus visitas previas para poder continuar", "Cerrar visita anterior");
                } else if (location == null) {
                    // No fix yet: nothing is registered and the buttons stay as they are.
                    Toast.makeText(RegistroActivity.this, getString(R.string.gps_message), Toast.LENGTH_LONG).show();
                } else {

                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15.0f));

                    stopService(new Intent(getBaseContext(), MiServicioLoc.class));

                    // Captured at the tap, so the record keeps the position and time of the tap
                    // even if the dialog stays open for a while.
                    final ParseGeoPoint clienteIn = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
                    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                    final SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm");
                    final String currentDate = simpleDateFormat.format(new Date());
                    final String currentTime = simpleDateFormat2.format(new Date());

                    // Cancelling this dialog writes nothing, while tracking has already been
                    // stopped above.
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegistroActivity.this);
                    builder.setTitle("¿Oficina o Banco?");
                    builder.setIcon(R.drawable.marker_oficina);
                    builder.setMessage("Desea registrar la visita a la Oficina o a un Banco");
                    // Oficina writes the starred office value, which oficinaOut and the *O marker
                    // branch turn into the same text without the star.
                    builder.setPositiveButton("Oficina", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final ParseObject registro = new ParseObject("Gestion");
                            registro.put("User", currentUser.getUsername());
                            registro.put("tempObjectId", getRandomString(10));
                            registro.put("Coord_Actividad", clienteIn);
                            registro.put("checkIn_Fecha", currentDate);
                            registro.put("hora_checkIn", currentTime);
                            registro.put("Tipo", "oficina");
                            registro.put("checkOut_Fecha", "Sin definir");
                            registro.put("hora_checkOut", "Sin definir");
                            registro.put("Gestion", "*Oficina PINTURAS NEIRA");
                            registro.put("Cliente", "");
                            registro.put("Monto_Desc", "");
                            registro.pinInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {

                                        clientIn = registro.getString("tempObjectId");
                                        stopControlVisit();
                                        controlVisit(currentTime);
                                        Toast.makeText(RegistroActivity.this, "Actividad Registrada con Exito: Ingreso Oficina", Toast.LENGTH_LONG).show();
                                        Animation myanim = AnimationUtils.loadAnimation(RegistroActivity.this, R.anim.button_anim);
                                        oficina.setAnimation(myanim);

                                        oficina.setVisibility(View.GONE);
                                        oficinaOut.setVisibility(View.VISIBLE);
                                        lunch.setVisibility(View.INVISIBLE);
                                        cliente.setVisibility(View.INVISIBLE);
                                        cyber.setVisibility(View.INVISIBLE);

                                        map.addMarker(new MarkerOptions()
                                                .position(new LatLng(location.getLatitude(), location.getLongitude()))
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.oficina_out_marker)).draggable(false));
                                    }
                                }
                            });
                        }
                    });
                    // Banco writes *BANCO, which oficinaOut and the *B marker branch turn into
                    // BANCO.
                    builder.setNegativeButton("Banco", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final ParseObject registro = new ParseObject("Gestion");
                            registro.put("User", currentUser.getUsername());
                            registro.put("tempObjectId", getRandomString(10));
                            registro.put("Coord_Actividad", clienteIn);
                            registro.put("checkIn_Fecha", currentDate);
                            registro.put("hora_checkIn", currentTime);
                            registro.put("Tipo", "oficina");
                            registro.put("checkOut_Fecha", "Sin definir");
                            registro.put("hora_checkOut", "Sin definir");
                            registro.put("Gestion", "*BANCO");
                            registro.put("Cliente", "");
                            registro.put("Monto_Desc", "");
                            registro.pinInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {

                                        clientIn = registro.getString("tempObjectId");
                                        stopControlVisit();
                                        controlVisit(currentTime);
                                        Toast.makeText(RegistroActivity.this, "Actividad Registrada con Exito: Ingreso Oficina", Toast.LENGTH_LONG).show();
                                        Animation myanim = AnimationUtils.loadAnimation(RegistroActivity.this, R.anim.button_anim);
                                        oficina.setAnimation(myanim);

                                        oficina.setVisibility(View.GONE);
                                        oficinaOut.setVisibility(View.VISIBLE);
                                        lunch.setVisibility(View.INVISIBLE);
                                        cliente.setVisibility(View.INVISIBLE);
                                        cyber.setVisibility(View.INVISIBLE);

                                        map.addMarker(new MarkerOptions()
                                                .position(new LatLng(location.getLatitude(), location.getLongitude()))
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.oficina_out_marker)).draggable(false));
                                    }
                                }
                            });
                        }
                    });
                    builder.create();
                    builder.show();
                }
            }
        });

        // Closes the client visit opened in this instance. The check-in buttons and MiServicioLoc
        // are restored at once, then a non-cancellable dialog collects sale, collection and other
        // values. The record is found by clientIn, stamped with the check-out date and time, and
        // given its final Gestion and Monto_Desc; combined entries add extra closed records once
        // the main one pins.
        clienteOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                Animation myanim = AnimationUtils.loadAnimation(RegistroActivity.this, R.anim.button_anim);
                clienteOut.setAnimation(myanim);
                clienteOut.setVisibility(View.GONE);

                cliente.setVisibility(View.VISIBLE);
                lunch.setVisibility(View.VISIBLE);
                cyber.setVisibility(View.VISIBLE);
                oficina.setVisibility(View.VISIBLE);
                // The only place the client button is enabled again after a client selection
                // disabled it.
                cliente.setEnabled(true);

                stopControlVisit();

                // Restarts MiServicioLoc with medium accuracy and power, minTime 300000 and
                // minDistance 5; every check-out path sends these same extras.
                Intent i=new Intent(getBaseContext(), MiServicioLoc.class);
                i.putExtra("criteriaAccuracy", Criteria.ACCURACY_MEDIUM);
                i.putExtra("criteriaPower", Criteria.POWER_MEDIUM);
                i.putExtra("minTime", 300000);
                i.putExtra("minDistance", 5);
                startService(i);

                LayoutInflater li = LayoutInflater.from(RegistroActivity.this);
                final View dialogo = li.inflate(R.layout.dialogo_gestion, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(RegistroActivity.this);
                builder.setView(dialogo);
                final EditText venta = (EditText) dialogo.findViewById(R.id.etVenta);
                final EditText cobro = (EditText) dialogo.findViewById(R.id.etCobro);
                final EditText otro = (EditText) dialogo.findViewById(R.id.etOtro);
                final CheckBox mventa = (CheckBox) dialogo.findViewById(R.id.cbVenta);
                final CheckBox mcobro = (CheckBox) dialogo.findViewById(R.id.cbCobro);
                final CheckBox motro = (CheckBox) dialogo.findViewById(R.id.cbOtro);

                // Typing into a field ticks its box. onTextChanged only ever ticks, so clearing
                // the text later leaves the box ticked, and validation then flags that field as
                // empty.
                venta.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        mventa.setChecked(true);

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                cobro.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        mcobro.setChecked(true);

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                otro.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        motro.setChecked(true);

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // A null listener still creates the Guardar button; its real handler is attached
                // in onShow, so a click that fails validation does not close the dialog.
                builder.setCancelable(false)
                        .setPositiveButton("Guardar", null);
                final AlertDialog alert = builder.create();
                // getButton returns the button only once the dialog is shown, which is why the
                // handler is attached from the show listener.
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // All three fields empty flags all three. Otherwise the first
                                // ticked box with an empty field, checked in the order cobro,
                                // venta, otro, is flagged and nothing is saved. A filled field
                                // whose box was unticked by hand passes and its value is not
                                // written.
                                if (TextUtils.isEmpty(cobro.getText().toString()) && TextUtils.isEmpty(venta.getText().toString())
                                        && TextUtils.isEmpty(otro.getText().toString())) {
                                    cobro.setError(getString(R.string.error_field_required));
                                    focusView = cobro;
                                    venta.setError(getString(R.string.error_field_required));
                                    focusView = venta;
                                    otro.setError(getString(R.string.error_field_required));
                                    focusView = otro;
                                } else if (mcobro.isChecked() && TextUtils.isEmpty(cobro.getText().toString())) {
                                    cobro.setError(getString(R.string.error_field_required));
                                    focusView = cobro;
                                } else if (mventa.isChecked() && TextUtils.isEmpty(venta.getText().toString())) {
                                    venta.setError(getString(R.string.error_field_required));
                                    focusView = venta;
                                } else if (motro.isChecked() && TextUtils.isEmpty(otro.getText().toString())) {
                                    otro.setError(getString(R.string.error_field_required));
                                    focusView = otro;
                                } else {

                                    // Looks up the open record by the tempObjectId kept in
                                    // clientIn; when nothing matches, e is set, nothing is saved
                                    // and the dialog stays open.
                                    ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Gestion");
                                    parseQuery.fromLocalDatastore();
                                    parseQuery.whereEqualTo("tempObjectId", clientIn);
                                    parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                                        @Override
                                        public void done(final ParseObject registro, ParseException e) {
                                            if (e == null) {

                                                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                                                final SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm");
                                                final String currentDate = simpleDateFormat.format(new Date());
                                                final String currentTime = simpleDateFormat2.format(new Date());
                                                registro.put("checkOut_Fecha", currentDate);
                                                registro.put("hora_checkOut", currentTime);
                                                // The flags are fields read later in the save
                                                // callback, so they are reset before each decision.
                                                mixto = false;
                                                mixto2 = false;
                                                mixto3 = false;
                                                // Single-box results come from these three ifs,
                                                // where a later match overwrites an earlier one; the
                                                // combination checks below then settle the main
                                                // record. With venta 500 and cobro 200 ticked and
                                                // otro empty: Venta $500, then Cobro $200, then the
                                                // venta-and-cobro case restores Venta $500 and sets
                                                // mixto, so a separate Cobro $200 record follows.
                                                if (mventa.isChecked()) {
                                                    registro.put("Gestion", "Venta");
                                                    registro.put("Monto_Desc", "$" + venta.getText().toString());
                                                }
                                                if (mcobro.isChecked()) {
                                                    registro.put("Gestion", "Cobro");
                                                    registro.put("Monto_Desc", "$" + cobro.getText().toString());
                                                }
                                                if (motro.isChecked()) {
                                                    registro.put("Gestion", "Otro");
                                                    // Otro stores its text as entered, without the $
                                                    // prefix the two amounts get.
                                                    registro.put("Monto_Desc", otro.getText().toString());
                                                }
                                                // Venta and cobro only: main record Venta, extra
                                                // Cobro record through mixto.
                                                if (mventa.isChecked() && mcobro.isChecked() && !motro.isChecked()) {
                                                    mixto = true;
                                                    registro.put("Gestion", "Venta");
                                                    registro.put("Monto_Desc", "$" + venta.getText().toString());


                                                }
                                                // Venta and otro only: main record Venta, extra Otro
                                                // record through mixto2.
                                                if (mventa.isChecked() && motro.isChecked() && !mcobro.isChecked()) {
                                                    mixto2 = true;
                                                    registro.put("Gestion", "Venta");
                                                    registro.put("Monto_Desc", "$" + venta.getText().toString());

                                                }
                                                // Cobro and otro only: main record Cobro, extra Otro
                                                // record through mixto2.
                                                if (mcobro.isChecked() && motro.isChecked() && !mventa.isChecked()) {
                                                    mixto2 = true;
                                                    registro.put("Gestion", "Cobro");
                                                    registro.put("Monto_Desc", "$" + cobro.getText().toString());

                                                }
                                                // All three ticked: main record Cobro, and mixto3
                                                // adds both an Otro and a Venta record.
                                                if (mcobro.isChecked() && mventa.isChecked() && motro.isChecked()) {
                                                    mixto3 = true;
                                                    registro.put("Gestion", "Cobro");
                                                    registro.put("Monto_Desc", "$" + cobro.getText().toString());

                                                }
                                                // Extra records are made only after the main record
                                                // pins. They copy its position, check-in time and
                                                // Cliente, take this check-out's date and time,
                                                // carry no tempObjectId, and are pinned without
                                                // waiting for a result.
                                                registro.pinInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        if (e == null) {
                                                            alert.dismiss();
                                                            Toast.makeText(RegistroActivity.this, "Actividad Registrada con Exito: Salida Cliente", Toast.LENGTH_SHORT).show();
                                                            // Clearing and reloading redraws today's records, so
                                                            // the closed visit now shows the closed client icon
                                                            // and the Venta, Cobro or Otro title.
                                                            map.clear();
                                                            LoadVisitas();
                                                            if (mixto) {

                                                                final ParseObject gestion = new ParseObject("Gestion");
                                                                gestion.put("User", currentUser.getUsername());
                                                                gestion.put("Coord_Actividad", registro.get("Coord_Actividad"));
                                                                gestion.put("checkIn_Fecha", currentDate);
                                                                gestion.put("hora_checkIn", registro.get("hora_checkIn"));
                                                                gestion.put("Tipo", "cliente");
                                                                gestion.put("Gestion", "Cobro");
                                                                gestion.put("Monto_Desc", "$" + cobro.getText().toString());
                                                                gestion.put("Cliente", registro.get("Cliente"));
                                                                gestion.put("hora_checkOut", currentTime);
                                                                gestion.put("checkOut_Fecha", currentDate);
                                                                gestion.pinInBackground();
                                                                mixto = false;
                                                            }
                                                            if (mixto2) {

                                                                final ParseObject gestion = new ParseObject("Gestion");
                                                                gestion.put("User", currentUser.getUsername());
                                                                gestion.put("Coord_Actividad", registro.get("Coord_Actividad"));
                                                                gestion.put("checkIn_Fecha", currentDate);
                                                                gestion.put("hora_checkIn", registro.get("hora_checkIn"));
                                                                gestion.put("Tipo", "cliente");
                                                                gestion.put("Gestion", "Otro");
                                                                gestion.put("Monto_Desc", otro.getText().toString());
                                                                gestion.put("Cliente", registro.get("Cliente"));
                                                                gestion.put("hora_checkOut", currentTime);
                                                                gestion.put("checkOut_Fecha", currentDate);
                                                                gestion.pinInBackground();
                                                                mixto2 = false;
                                                            }
                                                            if (mixto3) {

                                                                final ParseObject gestion = new ParseObject("Gestion");
                                                                gestion.put("User", currentUser.getUsername());
                                                                gestion.put("Coord_Actividad", registro.get("Coord_Actividad"));
                                                                gestion.put("checkIn_Fecha", currentDate);
                                                                gestion.put("hora_checkIn", registro.get("hora_checkIn"));
                                                                gestion.put("Tipo", "cliente");
                                                                gestion.put("Gestion", "Otro");
                                                                gestion.put("Monto_Desc", otro.getText().toString());
                                                                gestion.put("Cliente", registro.get("Cliente"));
                                                                gestion.put("hora_checkOut", currentTime);
                                                                gestion.put("checkOut_Fecha", currentDate);
                                                                gestion.pinInBackground();

                                                                final ParseObject gestion2 = new ParseObject("Gestion");
                                                                gestion2.put("User", currentUser.getUsername());
                                                                gestion2.put("Coord_Actividad", registro.get("Coord_Actividad"));
                                                                gestion2.put("checkIn_Fecha", currentDate);
                                                                gestion2.put("hora_checkIn", registro.get("hora_checkIn"));
                                                                gestion2.put("Tipo", "cliente");
                                                                gestion2.put("Gestion", "Venta");
                                                                gestion2.put("Monto_Desc", "$" + venta.getText().toString());
                                                                gestion2.put("Cliente", registro.get("Cliente"));
                                                                gestion2.put("hora_checkOut", currentTime);
                                                                gestion2.put("checkOut_Fecha", currentDate);
                                                                gestion2.pinInBackground();

                                                                mixto3 = false;

                                                            }

                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
                alert.show();
            }
        });

        // Closes the lunch record found by clientIn. The check-in buttons and background tracking
        // come back at once; the record then gets the check-out date and time, Gestion Lunch and
        // an empty Monto_Desc, and the map is redrawn after the pin succeeds.
        lunchOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation myanim = AnimationUtils.loadAnimation(RegistroActivity.this, R.anim.button_anim);
                lunchOut.setAnimation(myanim);
                lunchOut.setVisibility(View.GONE);

                lunch.setVisibility(View.VISIBLE);
                cliente.setVisibility(View.VISIBLE);
                cyber.setVisibility(View.VISIBLE);
                oficina.setVisibility(View.VISIBLE);

                // The stop broadcast goes out before the record is even found, so it is sent even
                // when the lookup fails.
                stopControlVisit();

                Intent i=new Intent(getBaseContext(), MiServicioLoc.class);
                i.putExtra("criteriaAccuracy", Criteria.ACCURACY_MEDIUM);
                i.putExtra("criteriaPower", Criteria.POWER_MEDIUM);
                i.putExtra("minTime", 300000);
                i.putExtra("minDistance", 5);
                startService(i);

                // Finds the record by clientIn; with no match, e is set and nothing is written.
                ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Gestion");
                parseQuery.fromLocalDatastore();
                parseQuery.whereEqualTo("tempObjectId", clientIn);
                parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(final ParseObject registro, ParseException e) {
                        if (e == null) {

                            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                            final SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm");
                            final String currentDate = simpleDateFormat.format(new Date());
                            final String currentTime = simpleDateFormat2.format(new Date());
                            registro.put("checkOut_Fecha", currentDate);
                            registro.put("hora_checkOut", currentTime);
                            registro.put("Gestion", "Lunch");
                            registro.put("Monto_Desc", "");
                            registro.pinInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {

                                        map.clear();
                                        LoadVisitas();
                                        Toast.makeText(RegistroActivity.this, "Actividad registrada con Exito: Salida Almuerzo", Toast.LENGTH_SHORT).show();

                                    }
                                }
                            });
                        }
                    }
                });
            }
        });

        // Closes the messaging record found by clientIn the same way as lunchOut, writing Gestion
        // Mensajeria and an empty Monto_Desc.
        cyberOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation myanim = AnimationUtils.loadAnimation(RegistroActivity.this, R.anim.button_anim);
                cyberOut.setAnimation(myanim);
                cyberOut.setVisibility(View.GONE);

                cyber.setVisibility(View.VISIBLE);
                lunch.setVisibility(View.VISIBLE);
                cliente.setVisibility(View.VISIBLE);
                oficina.setVisibility(View.VISIBLE);

                stopControlVisit();

                Intent i=new Intent(getBaseContext(), MiServicioLoc.class);
                i.putExtra("criteriaAccuracy", Criteria.ACCURACY_MEDIUM);
                i.putExtra("criteriaPower", Criteria.POWER_MEDIUM);
                i.putExtra("minTime", 300000);
                i.putExtra("minDistance", 5);
                startService(i);

                ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Gestion");
                parseQuery.fromLocalDatastore();
                parseQuery.whereEqualTo("tempObjectId", clientIn);
                parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(final ParseObject registro, ParseException e) {
                        if (e == null) {

                            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                            final SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm");
                            final String currentDate = simpleDateFormat.format(new Date());
                            final String currentTime = simpleDateFormat2.format(new Date());
                            registro.put("checkOut_Fecha", currentDate);
                            registro.put("hora_checkOut", currentTime);
                            registro.put("Gestion", "Mensajeria");
                            registro.put("Monto_Desc", "");
                            registro.pinInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {

                                        Toast.makeText(RegistroActivity.this, "Actividad registrada con Exito: Salida Mensajeria", Toast.LENGTH_SHORT).show();
                                        map.clear();
                                        LoadVisitas();

                                    }
                                }
                            });
                        }
                    }
                });
            }
        });

        // Closes the office or bank record found by clientIn the same way, choosing the final
        // label from the starred value written at check-in.
        oficinaOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation myanim = AnimationUtils.loadAnimation(RegistroActivity.this, R.anim.button_anim);
                oficinaOut.setAnimation(myanim);
                oficinaOut.setVisibility(View.GONE);

                cyber.setVisibility(View.VISIBLE);
                lunch.setVisibility(View.VISIBLE);
                cliente.setVisibility(View.VISIBLE);
                oficina.setVisibility(View.VISIBLE);

                stopControlVisit();

                Intent i=new Intent(getBaseContext(), MiServicioLoc.class);
                i.putExtra("criteriaAccuracy", Criteria.ACCURACY_MEDIUM);
                i.putExtra("criteriaPower", Criteria.POWER_MEDIUM);
                i.putExtra("minTime", 300000);
                i.putExtra("minDistance", 5);
                startService(i);

                ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Gestion");
                parseQuery.fromLocalDatastore();
                parseQuery.whereEqualTo("tempObjectId", clientIn);
                parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(final ParseObject registro, ParseException e) {
                        if (e == null) {

                            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                            final SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm");
                            final String currentDate = simpleDateFormat.format(new Date());
                            final String currentTime = simpleDateFormat2.format(new Date());
                            // The starred value decides the label: the starred office value
                            // becomes the same text without the star, and any other value, such as
                            // *BANCO, becomes BANCO.
                            String oficinaBanco = registro.getString("Gestion");
                            registro.put("checkOut_Fecha", currentDate);
                            registro.put("hora_checkOut", currentTime);
                            if (oficinaBanco.equals("*Oficina PINTURAS NEIRA")) {
                                registro.put("Gestion", "Oficina PINTURAS NEIRA");
                            } else {
                                registro.put("Gestion", "BANCO");
                            }
                            registro.put("Monto_Desc", "");
                            registro.pinInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {

                                        Toast.makeText(RegistroActivity.this, "Actividad registrada con Exito: Salida Oficina", Toast.LENGTH_SHORT).show();
                                        map.clear();
                                        LoadVisitas();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }
    /**
     * True only when the GPS provider itself is enabled; a device with only network location on
     * counts as off.
     */
    private static boolean checkGPSStatus(Context context) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {


            return true;

        } else {

            return false;

        }

    }

    /**
     * Before Android 6.0 (M) there are no runtime permissions, so coarse location counts as
     * granted. With coarse granted it seeds the last fix and starts updates; otherwise it asks for
     * coarse. Both map-ready callbacks call it.
     */
    private void verifyPermission() {

        int permissionState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? checkSelfPermission(
                android.Manifest.permission.ACCESS_COARSE_LOCATION) : PackageManager.PERMISSION_GRANTED;
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else {
            getLastLocation();
            startLocationUpdates();
        }
    }

    /**
     * Draws each character independently from ALLOWED_CHARACTERS with a fresh Random. nextInt(62)
     * yields an index from 0 to 61, so index 0 gives '0' and index 10 gives 'q'; a size of 10
     * gives a 10-character key and a size of 0 an empty one.
     */
    private static String getRandomString(final int sizeOfRandomString) {

        final Random random = new Random();
        final StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for (int i = 0; i < sizeOfRandomString; ++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }
    /**
     * SUCCESS returns true; any other status shows the library's resolution dialog with request
     * code 0 and returns false.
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
     * Shows a cancellable dialog. A button labelled exactly Cerrar visita anterior, which every
     * caller here passes, opens OpenActivity and closes this screen; any other label only
     * dismisses. If building or showing the dialog throws, a toast gives the same message instead.
     */
    protected void MensajeActividadAbierta(String titulo, String mensaje, final String boton) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(RegistroActivity.this);
            builder.setTitle(titulo);
            builder.setIcon(R.drawable.info);
            builder.setCancelable(true);
            builder.setMessage(mensaje);
            builder.setPositiveButton(boton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (boton.equals("Cerrar visita anterior")) {
                        Intent intent = new Intent(RegistroActivity.this, OpenActivity.class);
                        RegistroActivity.this.startActivity(intent);
                        finish();

                    } else {
                        dialog.dismiss();
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "No has cerrado la visita anterior. Debes cerrar la visita anterior para continuar.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Draws every Gestion record of this user checked in today on the main map, titled with the
     * upper-cased Gestion and Monto_Desc, and installs the marker click handler that closes an
     * open record from its marker. The try only covers starting the query; the callback runs
     * later, outside it.
     */
    private void LoadVisitas() {

        try {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            String currentDate = simpleDateFormat.format(new Date());

            ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Gestion");
            parseQuery.fromLocalDatastore();
            parseQuery.whereEqualTo("User", currentUser.getUsername());
            // checkIn_Fecha is stored as dd-MM-yyyy text, so only records whose check-in string
            // equals today's formatted date are drawn.
            parseQuery.whereEqualTo("checkIn_Fecha", currentDate);
            parseQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {

                        for (int i = 0; i < objects.size(); i++) {

                            double myLat = objects.get(i).getParseGeoPoint("Coord_Actividad").getLatitude();
                            double myLong = objects.get(i).getParseGeoPoint("Coord_Actividad").getLongitude();
                            String gestion = objects.get(i).get("Gestion").toString();
                            String monto = objects.get(i).get("Monto_Desc").toString();
                            String hora = objects.get(i).get("hora_checkIn").toString();
                            String hora2 = objects.get(i).get("hora_checkOut").toString();
                            String tipo = objects.get(i).get("Tipo").toString();
                            String nombreCliente = objects.get(i).get("Cliente").toString();

                            // The icon depends on Tipo and state: an open record, whose
                            // hora_checkOut is still Sin definir, gets its type's out icon, and a
                            // closed one gets the plain marker icon. A lunch still open shows
                            // lunch_out_marker; once closed, marker_luch. Other Tipo values leave
                            // icono null.
                            BitmapDescriptor icono = null;

                            if (tipo.equals("cliente") && hora2.equals("Sin definir")) {
                                icono = BitmapDescriptorFactory.fromResource(R.drawable.cliente_out_marker);
                            } else if (tipo.equals("cliente")) {
                                icono = BitmapDescriptorFactory.fromResource(R.drawable.marker_cliente);
                            } else if (tipo.equals("mensajeria") && hora2.equals("Sin definir")) {
                                icono = BitmapDescriptorFactory.fromResource(R.drawable.cyber_out_marker);
                            } else if (tipo.equals("mensajeria")) {
                                icono = BitmapDescriptorFactory.fromResource(R.drawable.marker_cyber);
                            } else if (tipo.equals("lunch") && hora2.equals("Sin definir")) {
                                icono = BitmapDescriptorFactory.fromResource(R.drawable.lunch_out_marker);
                            } else if (tipo.equals("lunch")) {
                                icono = BitmapDescriptorFactory.fromResource(R.drawable.marker_luch);
                            } else if (tipo.equals("oficina") && hora2.equals("Sin definir")) {
                                icono = BitmapDescriptorFactory.fromResource(R.drawable.oficina_out_marker);
                            } else if (tipo.equals("oficina")) {
                                icono = BitmapDescriptorFactory.fromResource(R.drawable.marker_oficina);
                            }

                            // Gestion is upper-cased in the title, which is why the click handler
                            // tests *A, *M, *L, *O and *B: *Actividad sin definir becomes
                            // *ACTIVIDAD SIN DEFINIR and *Lunch becomes *LUNCH. Closed records
                            // carry no star and match no branch.
                            marker = map.addMarker(
                                    new MarkerOptions().position(new LatLng(myLat, myLong))
                                            .title(gestion.toUpperCase() + ": " + monto)
                                            .icon(icono)
                                            .snippet(nombreCliente + " De: " + hora + ", A: " + hora2)
                                            .draggable(false));
                            // Each call replaces the visible info window, so the last record drawn
                            // ends with its window open.
                            marker.showInfoWindow();
                            marker.setDraggable(true);
                            markers.add(marker);

                            // Set once per record with the same handler, so the one set last is in
                            // effect; with no records today none is set, and whatever handler was
                            // set before, such as the Visita one, stays.
                            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(final Marker marker) {
                                    try {

                                        // Only starred, still-open records respond. Each branch
                                        // restores the check-in buttons, finds the user's first
                                        // record with that starred Gestion, of any date and
                                        // without using clientIn, and closes it the way the
                                        // matching check-out button does.
                                        if (marker.getTitle().startsWith("*")) {

                                            // As at the check-out buttons, the background location service
                                            // starts again.
                                            Intent i = new Intent(getBaseContext(), MiServicioLoc.class);
                                            i.putExtra("criteriaAccuracy", Criteria.ACCURACY_MEDIUM);
                                            i.putExtra("criteriaPower", Criteria.POWER_MEDIUM);
                                            i.putExtra("minTime", 300000);
                                            i.putExtra("minDistance", 5);
                                            startService(i);

                                            // *A is an open client visit; the same validated
                                            // dialog as the client check-out button collects the
                                            // result.
                                            if (marker.getTitle().startsWith("*A")) {
                                                Animation myanim = AnimationUtils.loadAnimation(RegistroActivity.this, R.anim.button_anim);
                                                clienteOut.setAnimation(myanim);
                                                clienteOut.setVisibility(View.GONE);

                                                cliente.setVisibility(View.VISIBLE);
                                                lunch.setVisibility(View.VISIBLE);
                                                cyber.setVisibility(View.VISIBLE);
                                                oficina.setVisibility(View.VISIBLE);

                                                // Built the same way as in clienteOut: typing ticks
                                                // a box, and the Guardar handler is attached in
                                                // onShow so failed validation keeps the dialog open.
                                                LayoutInflater li = LayoutInflater.from(RegistroActivity.this);
                                                final View dialogo = li.inflate(R.layout.dialogo_gestion, null);
                                                AlertDialog.Builder builder = new AlertDialog.Builder(RegistroActivity.this);
                                                builder.setView(dialogo);
                                                final EditText venta = (EditText) dialogo.findViewById(R.id.etVenta);
                                                final EditText cobro = (EditText) dialogo.findViewById(R.id.etCobro);
                                                final EditText otro = (EditText) dialogo.findViewById(R.id.etOtro);
                                                final CheckBox mventa = (CheckBox) dialogo.findViewById(R.id.cbVenta);
                                                final CheckBox mcobro = (CheckBox) dialogo.findViewById(R.id.cbCobro);
                                                final CheckBox motro = (CheckBox) dialogo.findViewById(R.id.cbOtro);

                                                venta.addTextChangedListener(new TextWatcher() {
                                                    @Override
                                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                    }

                                                    @Override
                                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                        mventa.setChecked(true);

                                                    }

                                                    @Override
                                                    public void afterTextChanged(Editable s) {

                                                    }
                                                });
                                                cobro.addTextChangedListener(new TextWatcher() {
                                                    @Override
                                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                    }

                                                    @Override
                                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                        mcobro.setChecked(true);

                                                    }

                                                    @Override
                                                    public void afterTextChanged(Editable s) {

                                                    }
                                                });
                                                otro.addTextChangedListener(new TextWatcher() {
                                                    @Override
                                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                    }

                                                    @Override
                                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                        motro.setChecked(true);

                                                    }

                                                    @Override
                                                    public void afterTextChanged(Editable s) {

                                                    }
                                                });
                                                builder.setCancelable(false)
                                                        .setPositiveButton("Guardar", null);
                                                final AlertDialog alert = builder.create();
                                                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                                                    @Override
                                                    public void onShow(DialogInterface dialog) {

                                                        Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                                                        b.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {

                                                                if (TextUtils.isEmpty(cobro.getText().toString()) && TextUtils.isEmpty(venta.getText().toString())
                                                                        && TextUtils.isEmpty(otro.getText().toString())) {
                                                                    cobro.setError(getString(R.string.error_field_required));
                                                                    focusView = cobro;
                                                                    venta.setError(getString(R.string.error_field_required));
                                                                    focusView = venta;
                                                                    otro.setError(getString(R.string.error_field_required));
                                                                    focusView = otro;
                                                                } else if (mcobro.isChecked() && TextUtils.isEmpty(cobro.getText().toString())) {
                                                                    cobro.setError(getString(R.string.error_field_required));
                                                                    focusView = cobro;
                                                                } else if (mventa.isChecked() && TextUtils.isEmpty(venta.getText().toString())) {
                                                                    venta.setError(getString(R.string.error_field_required));
                                                                    focusView = venta;
                                                                } else if (motro.isChecked() && TextUtils.isEmpty(otro.getText().toString())) {
                                                                    otro.setError(getString(R.string.error_field_required));
                                                                    focusView = otro;
                                                                } else {

                                                                    // Finds the user's record still marked *Actividad
                                                                    // sin definir, of any date; if several exist,
                                                                    // getFirst returns one of them.
                                                                    ParseQuery<ParseObject> parseQuery3 = ParseQuery.getQuery("Gestion");
                                                                    parseQuery3.fromLocalDatastore();
                                                                    parseQuery3.whereEqualTo("Gestion", "*Actividad sin definir");
                                                                    parseQuery3.whereEqualTo("User", currentUser.getUsername());
                                                                    parseQuery3.getFirstInBackground(new GetCallback<ParseObject>() {
                                                                        @Override
                                                                        public void done(final ParseObject registro, ParseException e) {
                                                                            if (e == null) {

                                                                                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                                                                                final SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm");
                                                                                final String currentDate = simpleDateFormat.format(new Date());
                                                                                final String currentTime = simpleDateFormat2.format(new Date());
                                                                                // From here the fields, flags and extra records
                                                                                // follow exactly the client check-out button's
                                                                                // rules.
                                                                                registro.put("checkOut_Fecha", currentDate);
                                                                                registro.put("hora_checkOut", currentTime);
                                                                                mixto = false;
                                                                                mixto2 = false;
                                                                                mixto3 = false;
                                                                                if (mventa.isChecked()) {
                                                                                    registro.put("Gestion", "Venta");
                                                                                    registro.put("Monto_Desc", "$" + venta.getText().toString());
                                                                                }
                                                                                if (mcobro.isChecked()) {
                                                                                    registro.put("Gestion", "Cobro");
                                                                                    registro.put("Monto_Desc", "$" + cobro.getText().toString());
                                                                                }
                                                                                if (motro.isChecked()) {
                                                                                    registro.put("Gestion", "Otro");
                                                                                    registro.put("Monto_Desc", otro.getText().toString());
                                                                                }
                                                                                if (mventa.isChecked() && mcobro.isChecked() && !motro.isChecked()) {
                                                                                    mixto = true;
                                                                                    registro.put("Gestion", "Venta");
                                                                                    registro.put("Monto_Desc", "$" + venta.getText().toString());


                                                                                }
                                                                                if (mventa.isChecked() && motro.isChecked() && !mcobro.isChecked()) {
                                                                                    mixto2 = true;
                                                                                    registro.put("Gestion", "Venta");
                                                                                    registro.put("Monto_Desc", "$" + venta.getText().toString());

                                                                                }
                                                                                if (mcobro.isChecked() && motro.isChecked() && !mventa.isChecked()) {
                                                                                    mixto2 = true;
                                                                                    registro.put("Gestion", "Cobro");
                                                                                    registro.put("Monto_Desc", "$" + cobro.getText().toString());

                                                                                }
                                                                                if (mcobro.isChecked() && mventa.isChecked() && motro.isChecked()) {
                                                                                    mixto3 = true;
                                                                                    registro.put("Gestion", "Cobro");
                                                                                    registro.put("Monto_Desc", "$" + cobro.getText().toString());

                                                                                }
                                                                                // Here the stop broadcast is sent only after
                                                                                // validation and lookup succeed, just before the
                                                                                // pin, whereas the button path sends it when the
                                                                                // dialog opens.
                                                                                stopControlVisit();
                                                                                registro.pinInBackground(new SaveCallback() {
                                                                                    @Override
                                                                                    public void done(ParseException e) {
                                                                                        if (e == null) {
                                                                                            alert.dismiss();
                                                                                            Toast.makeText(RegistroActivity.this, "Actividad Registrada con Exito: Salida Cliente", Toast.LENGTH_SHORT).show();
                                                                                            map.clear();
                                                                                            LoadVisitas();
                                                                                            if (mixto) {

                                                                                                final ParseObject gestion = new ParseObject("Gestion");
                                                                                                gestion.put("User", currentUser.getUsername());
                                                                                                gestion.put("Coord_Actividad", registro.get("Coord_Actividad"));
                                                                                                gestion.put("checkIn_Fecha", currentDate);
                                                                                                gestion.put("hora_checkIn", registro.get("hora_checkIn"));
                                                                                                gestion.put("Tipo", "cliente");
                                                                                                gestion.put("Gestion", "Cobro");
                                                                                                gestion.put("Monto_Desc", "$" + cobro.getText().toString());
                                                                                                gestion.put("Cliente", registro.get("Cliente"));
                                                                                                gestion.put("hora_checkOut", currentTime);
                                                                                                gestion.put("checkOut_Fecha", currentDate);
                                                                                                gestion.pinInBackground();
                                                                                                mixto = false;
                                                                                            }
                                                                                            if (mixto2) {

                                                                                                final ParseObject gestion = new ParseObject("Gestion");
                                                                                                gestion.put("User", currentUser.getUsername());
                                                                                                gestion.put("Coord_Actividad", registro.get("Coord_Actividad"));
                                                                                                gestion.put("checkIn_Fecha", currentDate);
                                                                                                gestion.put("hora_checkIn", registro.get("hora_checkIn"));
                                                                                                gestion.put("Tipo", "cliente");
                                                                                                gestion.put("Gestion", "Otro");
                                                                                                gestion.put("Monto_Desc", otro.getText().toString());
                                                                                                gestion.put("Cliente", registro.get("Cliente"));
                                                                                                gestion.put("hora_checkOut", currentTime);
                                                                                                gestion.put("checkOut_Fecha", currentDate);
                                                                                                gestion.pinInBackground();
                                                                                                mixto2 = false;
                                                                                            }
                                                                                            if (mixto3) {

                                                                                                final ParseObject gestion = new ParseObject("Gestion");
                                                                                                gestion.put("User", currentUser.getUsername());
                                                                                                gestion.put("Coord_Actividad", registro.get("Coord_Actividad"));
                                                                                                gestion.put("checkIn_Fecha", currentDate);
                                                                                                gestion.put("hora_checkIn", registro.get("hora_checkIn"));
                                                                                                gestion.put("Tipo", "cliente");
                                                                                                gestion.put("Gestion", "Otro");
                                                                                                gestion.put("Monto_Desc", otro.getText().toString());
                                                                                                gestion.put("Cliente", registro.get("Cliente"));
                                                                                                gestion.put("hora_checkOut", currentTime);
                                                                                                gestion.put("checkOut_Fecha", currentDate);
                                                                                                gestion.pinInBackground();

                                                                                                final ParseObject gestion2 = new ParseObject("Gestion");
                                                                                                gestion2.put("User", currentUser.getUsername());
                                                                                                gestion2.put("Coord_Actividad", registro.get("Coord_Actividad"));
                                                                                                gestion2.put("checkIn_Fecha", currentDate);
                                                                                                gestion2.put("hora_checkIn", registro.get("hora_checkIn"));
                                                                                                gestion2.put("Tipo", "cliente");
                                                                                                gestion2.put("Gestion", "Venta");
                                                                                                gestion2.put("Monto_Desc", "$" + venta.getText().toString());
                                                                                                gestion2.put("Cliente", registro.get("Cliente"));
                                                                                                gestion2.put("hora_checkOut", currentTime);
                                                                                                gestion2.put("checkOut_Fecha", currentDate);
                                                                                                gestion2.pinInBackground();

                                                                                                mixto3 = false;

                                                                                            }

                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                                alert.show();
                                            }

                                            else if (marker.getTitle().startsWith("*M")) {

                                                // *M closes the open messaging record, writing
                                                // Gestion Mensajeria; the map is cleared and
                                                // reloaded right after the pin starts, without
                                                // waiting for its result.
                                                Animation myanim = AnimationUtils.loadAnimation(RegistroActivity.this, R.anim.button_anim);
                                                cyberOut.setAnimation(myanim);
                                                cyberOut.setVisibility(View.GONE);

                                                cyber.setVisibility(View.VISIBLE);
                                                lunch.setVisibility(View.VISIBLE);
                                                cliente.setVisibility(View.VISIBLE);
                                                oficina.setVisibility(View.VISIBLE);

                                                // Matches on the starred value and the user only, so
                                                // this also finds an open messaging record from an
                                                // earlier day.
                                                ParseQuery<ParseObject> parseQuery3 = ParseQuery.getQuery("Gestion");
                                                parseQuery3.fromLocalDatastore();
                                                parseQuery3.whereEqualTo("Gestion", "*Mensajeria");
                                                parseQuery3.whereEqualTo("User", currentUser.getUsername());
                                                parseQuery3.getFirstInBackground(new GetCallback<ParseObject>() {
                                                    @Override
                                                    public void done(final ParseObject registro, ParseException e) {
                                                        if (e == null) {

                                                            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                                                            final SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm");
                                                            final String currentDate = simpleDateFormat.format(new Date());
                                                            final String currentTime = simpleDateFormat2.format(new Date());
                                                            registro.put("checkOut_Fecha", currentDate);
                                                            registro.put("hora_checkOut", currentTime);
                                                            registro.put("Gestion", "Mensajeria");
                                                            registro.put("Monto_Desc", "");
                                                            stopControlVisit();
                                                            registro.pinInBackground();

                                                            Toast.makeText(RegistroActivity.this, "Actividad registrada con Exito: Salida Mensajeria", Toast.LENGTH_SHORT).show();
                                                            map.clear();
                                                            LoadVisitas();
                                                        }
                                                    }
                                                });

                                            } else if (marker.getTitle().startsWith("*L")) {

                                                // *L closes the open lunch record the same way,
                                                // writing Gestion Lunch.
                                                Animation myanim = AnimationUtils.loadAnimation(RegistroActivity.this, R.anim.button_anim);
                                                lunchOut.setAnimation(myanim);
                                                lunchOut.setVisibility(View.GONE);

                                                lunch.setVisibility(View.VISIBLE);
                                                cliente.setVisibility(View.VISIBLE);
                                                cyber.setVisibility(View.VISIBLE);
                                                oficina.setVisibility(View.VISIBLE);

                                                ParseQuery<ParseObject> parseQuery3 = ParseQuery.getQuery("Gestion");
                                                parseQuery3.fromLocalDatastore();
                                                parseQuery3.whereEqualTo("Gestion", "*Lunch");
                                                parseQuery3.whereEqualTo("User", currentUser.getUsername());
                                                parseQuery3.getFirstInBackground(new GetCallback<ParseObject>() {
                                                    @Override
                                                    public void done(final ParseObject registro, ParseException e) {
                                                        if (e == null) {

                                                            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                                                            final SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm");
                                                            final String currentDate = simpleDateFormat.format(new Date());
                                                            final String currentTime = simpleDateFormat2.format(new Date());
                                                            registro.put("checkOut_Fecha", currentDate);
                                                            registro.put("hora_checkOut", currentTime);
                                                            registro.put("Gestion", "Lunch");
                                                            registro.put("Monto_Desc", "");
                                                            stopControlVisit();
                                                            registro.pinInBackground();

                                                            map.clear();
                                                            LoadVisitas();
                                                            Toast.makeText(RegistroActivity.this, "Actividad registrada con Exito: Salida Almuerzo", Toast.LENGTH_SHORT).show();

                                                        }
                                                    }
                                                });

                                            } else if (marker.getTitle().startsWith("*O")) {

                                                // *O closes the open office record, writing the
                                                // office label without its star.
                                                Animation myanim = AnimationUtils.loadAnimation(RegistroActivity.this, R.anim.button_anim);
                                                oficinaOut.setAnimation(myanim);
                                                oficinaOut.setVisibility(View.GONE);

                                                cyber.setVisibility(View.VISIBLE);
                                                lunch.setVisibility(View.VISIBLE);
                                                cliente.setVisibility(View.VISIBLE);
                                                oficina.setVisibility(View.VISIBLE);

                                                ParseQuery<ParseObject> parseQuery3 = ParseQuery.getQuery("Gestion");
                                                parseQuery3.fromLocalDatastore();
                                                parseQuery3.whereEqualTo("Gestion", "*Oficina PINTURAS NEIRA");
                                                parseQuery3.whereEqualTo("User", currentUser.getUsername());
                                                parseQuery3.getFirstInBackground(new GetCallback<ParseObject>() {
                                                    @Override
                                                    public void done(final ParseObject registro, ParseException e) {
                                                        if (e == null) {

                                                            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                                                            final SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm");
                                                            final String currentDate = simpleDateFormat.format(new Date());
                                                            final String currentTime = simpleDateFormat2.format(new Date());
                                                            registro.put("checkOut_Fecha", currentDate);
                                                            registro.put("hora_checkOut", currentTime);
                                                            registro.put("Gestion", "Oficina PINTURAS NEIRA");
                                                            registro.put("Monto_Desc", "");
                                                            stopControlVisit();
                                                            registro.pinInBackground();

                                                            Toast.makeText(RegistroActivity.this, "Actividad registrada con Exito: Salida Oficina", Toast.LENGTH_SHORT).show();
                                                            map.clear();
                                                            LoadVisitas();
                                                        }
                                                    }
                                                });
                                            } else if (marker.getTitle().startsWith("*B")) {

                                                // *B closes the open bank record, writing BANCO.
                                                Animation myanim = AnimationUtils.loadAnimation(RegistroActivity.this, R.anim.button_anim);
                                                oficinaOut.setAnimation(myanim);
                                                oficinaOut.setVisibility(View.GONE);

                                                cyber.setVisibility(View.VISIBLE);
                                                lunch.setVisibility(View.VISIBLE);
                                                cliente.setVisibility(View.VISIBLE);
                                                oficina.setVisibility(View.VISIBLE);

                                                ParseQuery<ParseObject> parseQuery3 = ParseQuery.getQuery("Gestion");
                                                parseQuery3.fromLocalDatastore();
                                                parseQuery3.whereEqualTo("Gestion", "*BANCO");
                                                parseQuery3.whereEqualTo("User", currentUser.getUsername());
                                                parseQuery3.getFirstInBackground(new GetCallback<ParseObject>() {
                                                    @Override
                                                    public void done(final ParseObject registro, ParseException e) {
                                                        if (e == null) {

                                                            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                                                            final SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm");
                                                            final String currentDate = simpleDateFormat.format(new Date());
                                                            final String currentTime = simpleDateFormat2.format(new Date());
                                                            registro.put("checkOut_Fecha", currentDate);
                                                            registro.put("hora_checkOut", currentTime);
                                                            registro.put("Gestion", "BANCO");
                                                            registro.put("Monto_Desc", "");
                                                            stopControlVisit();
                                                            registro.pinInBackground();

                                                            Toast.makeText(RegistroActivity.this, "Actividad registrada con Exito: Salida Banco", Toast.LENGTH_SHORT).show();
                                                            map.clear();
                                                            LoadVisitas();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Returning false also lets the map centre on the marker and
                                    // open its info window; an exception in the handler is printed
                                    // and ends here too.
                                    return false;
                                }
                            });
                        }
                    } else {
                        // Errors other than a lost connection are ignored here.
                        if (e.getCode() == ParseException.CONNECTION_FAILED) {
                            noInternet();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Back never closes the screen directly; metodoSalida decides whether to warn, ask for
     * confirmation or leave.
     */
    @Override
    public void onBackPressed() {

        metodoSalida();
    }
    /**
     * Adds a marker for every pinned client of this user in the stored zone, red when CodigoRojo
     * is set, and tracks them in markers2 so removeMarkers can take them off. A lost connection
     * shows noInternet; other errors are ignored.
     */
    public void LoadClientes () {

        ParseQuery<ParseObject> parseQuery2 = ParseQuery.getQuery("Clientes");
        parseQuery2.fromLocalDatastore();
        // Both filters are exact matches on the local pins: Zona must equal the stored zone and
        // Asesor the current username.
        parseQuery2.whereEqualTo("Zona", zona);
        parseQuery2.whereEqualTo("Asesor", ParseUser.getCurrentUser().getUsername());
        parseQuery2.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {

                    for (int i = 0; i < objects.size(); i++) {

                        double myLat = objects.get(i).getParseGeoPoint("Ubicacion").getLatitude();
                        double myLong = objects.get(i).getParseGeoPoint("Ubicacion").getLongitude();
                        String cliente = objects.get(i).get("Nombre").toString();
                        String telefono = objects.get(i).get("Telefono").toString();
                        String direccion = objects.get(i).get("Direccion").toString();

                        BitmapDescriptor icono;
                        if (objects.get(i).getBoolean("CodigoRojo")){

                            icono = BitmapDescriptorFactory.fromResource(R.drawable.cliente_red);

                        }else{

                            icono = BitmapDescriptorFactory.fromResource(R.drawable.cliente);

                        }

                        // These markers carry the bare client name as title, so the Visita
                        // check-in handlers ignore them.
                        marker = map.addMarker(
                                new MarkerOptions().position(new LatLng(myLat, myLong))
                                        .title(cliente)
                                        .icon(icono)
                                        .snippet(direccion + "-" + telefono)
                                        .draggable(false));
                        markers2.add(marker);

                    }

                } else {
                    // e is non-null here, so its code is read directly; only a lost connection is
                    // reported.
                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        noInternet();
                    }
                }
            }
        });
    }
    /**
     * Only the zone client markers are removed; visit markers and nearby-client markers stay on
     * the map.
     */
    private void removeMarkers() {

        for (Marker marker : markers2) {
            marker.remove();
        }
        markers2.clear();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.log_out, menu);
        return true;
    }
    /**
     * Satellite switches NORMAL to HYBRID and any other type back to NORMAL, and is the only item
     * that returns without calling super. Rutero toggles the route map: the fragment reports not
     * visible while its view is INVISIBLE, so the first press shows it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.satelite) {

            // HYBRID is satellite imagery with roads and labels drawn over it.
            if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            return true;
        }

        if (id == R.id.salir) {
            metodoSalida();

        }
        if (id == R.id.open) {
            Intent intent = new Intent(this, OpenActivity.class);
            startActivity(intent);
            finish();
        }
        if (item.getItemId() == R.id.action_rutero){
            if (mMapFragment.isVisible()) {
                mMapFragment.getView().setVisibility(View.INVISIBLE);
            }else{
                mMapFragment.getView().setVisibility(View.VISIBLE);
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Three cases in order. A visible Out button means an activity is open on screen, so it only
     * offers to send the app to the background. Otherwise a GONE client button means a
     * nearby-client selection is in progress, and confirming dismisses the popups, opens the menu
     * and finishes. Otherwise it opens MenuActivity and finishes at once. After a lunch check-in,
     * for example, lunchOut is visible, so the first case applies even though cliente is
     * INVISIBLE.
     */
    private void metodoSalida() {
        if (clienteOut.getVisibility() == View.VISIBLE || cyberOut.getVisibility() == View.VISIBLE
                || lunchOut.getVisibility() == View.VISIBLE || oficinaOut.getVisibility() == View.VISIBLE)

        {
            AlertDialog.Builder builder = new AlertDialog.Builder(RegistroActivity.this);
            builder.setTitle(".");
            builder.setIcon(R.drawable.barbuttons);
            builder.setMessage("Has iniciado una actividad (visita, lunch, mensajeria u oficina) y la acción de salida de esa actividad es requerida, minimiza la aplicación para que al regresar puedas registrar la salida. El circulo naranja indica el boton en tu dispositivo que debes usar para reabrir la aplicación y terminar el registro de la actividad.");
            builder.setPositiveButton("Minimizar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // moveTaskToBack(true) sends the whole task to the background without
                    // finishing, so the open activity can still be closed on return.
                    moveTaskToBack(true);
                }
            });
            builder.setNegativeButton("No, deseo continuar...", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create();
            builder.show();


        } else if (cliente.getVisibility() == View.GONE)

        {
            AlertDialog.Builder builder = new AlertDialog.Builder(RegistroActivity.this);
            builder.setIcon(R.drawable.info);
            builder.setTitle("Confirma...");
            builder.setMessage("Has iniciado una actividad de visita a un cliente, pero no la has completado. No se ha guardado ningun registro, ¿Desea salir?");

            builder.setPositiveButton("Sí, deseo salir", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The popups live in their own windows, so they are dismissed and dropped
                    // before the screen finishes.
                    for (int i=0; i<popups.size(); i++){
                        popups.get(i).dismiss();
                    }
                    popups.clear();
                    SalidaMenu();
                    finish();
                    // finish does not end this method, so the stop broadcast is still sent after
                    // it.
                    stopControlVisit();
                }
            });
            builder.setNegativeButton("No, deseo continuar...", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create();
            builder.show();

        } else

        {
            // No activity is showing as open, so it leaves for the menu without asking.
            SalidaMenu();
            finish();
        }

    }
    /**
     * Removes location updates, then records this class name as lastActivity in preferences X.
     * commit writes synchronously, so the value is stored before this method returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {

            stopLocationUpdates();

        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences preferences = getSharedPreferences("X", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lastActivity", getClass().getName());
        editor.commit();

    }
    /**
     * Opens MenuActivity in a new task; every caller finishes this screen right after.
     */
    private void SalidaMenu() {

        Intent main= new Intent(RegistroActivity.this, MenuActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(main);

    }
    /**
     * Writes the same lastActivity value as onPause and removes the location callback again before
     * stopping.
     */
    @Override
    protected void onStop() {
        SharedPreferences preferences = getSharedPreferences("X", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lastActivity", getClass().getName());
        editor.commit();

        Log.d(TAG, "onStop fired ..............");
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        Log.d(TAG, "isConnected ...false ");
        super.onStop();
    }
    /**
     * Non-cancellable dialog whose only choice recreates the activity, which runs onCreate and all
     * of its queries again. If the dialog cannot be built or shown, the layout2 toast appears
     * instead.
     */
    public void noInternet() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(RegistroActivity.this);
            builder.setTitle("Sin conexion...");
            builder.setIcon(R.drawable.no_internet);
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.sin_internet));
            builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RegistroActivity.this.recreate();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

        } catch (Exception e) {

            toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout2);
            toast.show();

        }


    }

    /**
     * Draws the user's planned route for today, from Rutero records in the local datastore, on the
     * route map, then asks for the user's GeoFence polygon. The two queries run independently and
     * draw on map2 as each one returns.
     */
    public void setInicial() {

            String fecha = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
            ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Rutero");
            parseQuery.fromLocalDatastore();
            parseQuery.whereEqualTo("checkIn_Fecha", fecha);
            parseQuery.whereEqualTo("User", ParseUser.getCurrentUser().getUsername());
            parseQuery.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> results, ParseException e) {

                    try {

                        if (!results.isEmpty()) {

                            // Each stop adds a marker, appends its point to points2 and draws a
                            // new polyline through all points so far. With three stops, polylines
                            // of one, two and three points are drawn on top of each other, and the
                            // camera ends on the third stop at zoom 13.
                            for (ParseObject object : results) {

                                double myLat = object.getParseGeoPoint("Coord_Actividad").getLatitude();
                                double myLong = object.getParseGeoPoint("Coord_Actividad").getLongitude();
                                LatLng center = new LatLng(myLat, myLong);
                                String cliente = object.getString("Cliente");
                                marker2 = map2.addMarker(
                                        new MarkerOptions().position(new LatLng(myLat, myLong))
                                                .title("Planeado: " + cliente)
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.cliente_plan))
                                                .draggable(false));
                                markersRuta.add(marker2);

                                // A fresh options object per stop holds the whole prefix of
                                // points, since addAll adds every entry of points2 each time.
                                mpolylineOptions = new PolylineOptions();
                                mpolylineOptions.width(3);
                                mpolylineOptions.color(Color.GREEN);

                                points2.add(center);
                                mpolylineOptions.addAll(points2);
                                map2.addPolyline(mpolylineOptions);
                                map2.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLat, myLong), 13.0f));
                            }

                        } else {
                            // No Rutero records for today only shows a long toast; the map stays
                            // empty apart from the polygon.
                            Toast.makeText(RegistroActivity.this, "No existe rutero programado para este dia.", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();

                    }
                }
            });
            // This query is not limited to the local datastore, so it is sent to the server; user
            // is compared with the current ParseUser object.
            ParseQuery<ParseObject> parseQuery2 = ParseQuery.getQuery("GeoFence");
            parseQuery2.whereEqualTo("user", ParseUser.getCurrentUser());
            parseQuery2.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {

                        // poligono is read as a list of ParseGeoPoint and converted to LatLng in
                        // order; the polygon closes itself back to the first vertex.
                        ArrayList<ParseGeoPoint> list = (ArrayList<ParseGeoPoint>) object.get("poligono");
                        ArrayList<LatLng> list2 = new ArrayList<LatLng>();
                        for (int i = 0; i < list.size(); i++) {

                            list2.add(new LatLng(list.get(i).getLatitude(), list.get(i).getLongitude()));
                            Log.i(TAG, "POLIGONO");

                        }

                        PolygonOptions polygonOptions = new PolygonOptions();

                        for (LatLng coord : list2) {

                            polygonOptions.add(coord);

                        }

                        // Red outline 4 px wide over a fill with alpha 20 of 255, about 8% opaque,
                        // so the map stays readable underneath.
                        map2.addPolygon(polygonOptions.strokeColor(Color.RED)
                                .fillColor(Color.argb(20 , 50 , 0 , 255))
                                .strokeWidth(4));

                    }


                }
            });
    }
    /**
     * Stores the main map and starts location through verifyPermission. Only with a location
     * permission does it enable zoom controls, 3D buildings and the my-location layer and install
     * the info window handler, which repeats the Visita check-in of the marker click path but
     * sends the stop broadcast before the start one.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        verifyPermission();
        // Checked again here because enabling the my-location layer without a location permission
        // throws a SecurityException.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        map.getUiSettings().setZoomControlsEnabled(true);
        map.setBuildingsEnabled(true);
        map.setMyLocationEnabled(true);


        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker clickedmarker) {
                if (clickedmarker.getTitle().startsWith("Visita")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegistroActivity.this);
                    builder.setTitle("Selecion de Cliente");
                    builder.setIcon(R.drawable.cliente_xxd);
                    builder.setMessage("Desea registrar la " + clickedmarker.getTitle());
                    builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // As in the marker path, the record keeps the client's stored position
                            // rather than the user's fix.
                            ParseGeoPoint clienteIn = new ParseGeoPoint(clickedmarker.getPosition().latitude, clickedmarker.getPosition().longitude);

                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm");
                            final String currentDate = simpleDateFormat.format(new Date());
                            final String currentTime = simpleDateFormat2.format(new Date());

                            final ParseObject registro = new ParseObject("Gestion");
                            registro.put("User", currentUser.getUsername());
                            registro.put("tempObjectId", getRandomString(10));
                            registro.put("Coord_Actividad", clienteIn);
                            registro.put("checkIn_Fecha", currentDate);
                            registro.put("hora_checkIn", currentTime);
                            registro.put("Tipo", "cliente");
                            registro.put("Gestion", "*Actividad sin definir");
                            registro.put("Monto_Desc", "");
                            registro.put("Cliente", clickedmarker.getTitle());
                            registro.put("hora_checkOut", "Sin definir");
                            registro.pinInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        Toast.makeText(RegistroActivity.this, "Actividad Registrada: " + clickedmarker.getTitle(), Toast.LENGTH_LONG).show();

                                        // Clearing first removes the Visita markers, so only
                                        // today's records, now including this open visit, come
                                        // back.
                                        map.clear();
                                        stopControlVisit();
                                        controlVisit(currentTime);
                                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(clickedmarker.getPosition().latitude, clickedmarker.getPosition().longitude), 14.0f));
                                        clienteOut.setVisibility(View.VISIBLE);
                                        LoadVisitas();
                                        clientIn = registro.getString("tempObjectId");

                                        for (int i = 0; i < popups.size(); i++) {
                                            popups.get(i).dismiss();
                                        }


                                    }
                                }
                            });
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create();
                    builder.show();
                } else {
                    clickedmarker.showInfoWindow();
                }

            }
        });

    }
    /**
     * Does nothing without a location permission. The null looper makes results arrive on the
     * calling thread's looper, which is the main thread for every caller here.
     */
    protected void startLocationUpdates() {

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


            return;
        }
        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                mLocationCallback, null /* Looper */);

    }

    /**
     * Asks only for coarse location; onPermissionResult recreates the activity when it is granted.
     */
    private void requestPermission() {
        easyPermission.requestPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Called from onStart and from verifyPermission once each map is ready, so the seed can be
     * applied several times.
     */
    @SuppressWarnings("MissingPermission")
    private void getLastLocation() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


            return;
        }
        // The task can succeed with a null result when no fix is cached, and then nothing is
        // updated. Otherwise location is seeded, so the check-in buttons work before the first
        // update arrives, and each map that is already ready moves to zoom 15.
        mFusedLocationClient.getLastLocation()
                .addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            LatLng location =new LatLng(task.getResult().getLatitude(), task.getResult().getLongitude());
                            RegistroActivity.this.location = task.getResult();
                            myloc = location;
                            if (map2 != null) {
                                map2.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
                            }
                            if (map!=null) {
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
                            }
                        } else {
                            // Both a failed task and an empty result are logged at verbose level;
                            // for an empty but successful task getException returns null.
                            Log.v(TAG, "getLastLocation: exception", task.getException());
                        }
                    }
                });
    }

    /**
     * True when the user has a record checked in today whose hora_checkOut is still Sin definir.
     * It calls the synchronous find on the calling thread, the main thread for every caller here.
     * A ParseException leaves objects null, which counts as no open activity. Only existence
     * matters; the ordering and the limit of 1 keep the result to one row.
     */
    public boolean actividadAbierta() {

        List<ParseObject> objects = null;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            String currentDate = simpleDateFormat.format(new Date());

            ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Gestion");
            parseQuery.fromLocalDatastore();
            parseQuery.whereEqualTo("User", ParseUser.getCurrentUser().getUsername());
            parseQuery.whereEqualTo("checkIn_Fecha", currentDate);
            parseQuery.whereEqualTo("hora_checkOut", "Sin definir");
            parseQuery.orderByDescending("createdAt");
            parseQuery.setLimit(1);
            objects = parseQuery.find();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (objects == null) {
            return false;
        } else {
            return !objects.isEmpty();
        }
    }
    /**
     * Sends an explicit broadcast to ControlVisitasReciever with Controlar SI and the check-in
     * time as HH:mm text.
     */
    public void controlVisit(String hora) {

        Intent intent = new Intent(RegistroActivity.this, ControlVisitasReciever.class);
        intent.putExtra("Controlar", "SI");
        intent.putExtra("Time", hora);
        sendBroadcast(intent);
    }
    /**
     * Sends the same receiver Controlar NO with no time extra.
     */
    public void stopControlVisit() {
        Intent intent = new Intent(RegistroActivity.this, ControlVisitasReciever.class);
        intent.putExtra("Controlar", "NO");
        sendBroadcast(intent);
    }
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart fired ..............");
        // onStart fetches the last known fix and starts updates, onResume starts them again after
        // onPause removed them, and onStop removes them. The calls check the permission themselves
        // and do nothing when it is missing.
        getLastLocation();
        startLocationUpdates();
    }
    /**
     * Removes the shared callback; onPause calls this inside a try, and onStop removes the same
     * callback directly.
     */
    protected void stopLocationUpdates() {

        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        Log.d(TAG, "Location update stopped .......................");

    }

    /**
     * Requesting again with the same callback replaces any earlier request instead of adding a
     * second one, so onStart followed by onResume leaves a single active request.
     */
    @Override
    public void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    /**
     * Lets the framework handle the result first, then forwards the raw arrays to the
     * EasyPermission helper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        easyPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Chains the requests: any result for fine location moves on to a coarse request, and the
     * coarse result decides. Granted recreates the activity so onCreate passes its permission
     * gate; denied shows the explanation dialog, whose OK recreates the activity, which asks
     * again. Other permission names are ignored.
     */
    @Override
    public void onPermissionResult(String permissionName, boolean isPermissionGranted) {
        switch (permissionName){
            case android.Manifest.permission.ACCESS_FINE_LOCATION:
                easyPermission.requestPermission(RegistroActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                break;
            case android.Manifest.permission.ACCESS_COARSE_LOCATION:
                if (isPermissionGranted){
                    RegistroActivity.this.recreate();
                }else{
                    showAlertDialog();
                }
                break;
            default:
        }
    }

    /**
     * A cancellable explanation of the missing permission; cancelling with back leaves the screen
     * as it is, without a new request.
     */
    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistroActivity.this);
        builder.setIcon(R.drawable.info);
        builder.setTitle(getString(R.string.permisos_tittle));
        builder.setMessage(getString(R.string.permisos_mensaje));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RegistroActivity.this.recreate();
            }

        });
        builder.create();
        builder.show();
    }

    /**
     * Drawable that outlines its bounds as a rectangular frame and serves as the route map's
     * background. The stroke colour comes from colorPrimary and the width argument sets the stroke
     * width. A stroke straddles the rectangle's edge, so with width 10 only half of it falls
     * inside the bounds.
     */
    public class Border extends Drawable {

        /**
         * Set by onBoundsChange and passed as given to drawRect.
         */
        public Rect bounds_rect;

        public Paint paint = new Paint();

        public Border(int color, int width) {

            paint.setColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));

            paint.setStrokeWidth(width);

            paint.setStyle(Paint.Style.STROKE);

        }

        /**
         * Draws only the outline, since the paint style is STROKE.
         */
        @Override
        public void draw(Canvas canvas) {

            canvas.drawRect(bounds_rect, paint);
        }

        @Override
        public void onBoundsChange(Rect bounds) {

            bounds_rect = bounds;
        }

        /**
         * Colour filters and alpha changes are not applied; the paint keeps its own colour.
         */
        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public void setAlpha(int alpha) {

        }

        /**
         * TRANSLUCENT tells the framework that what lies behind may show through, which holds
         * since only the frame is painted.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }


    }


}
