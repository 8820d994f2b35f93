/*
 * Plans a salesperson's daily visit route on a Google map backed by Parse. When the map is ready,
 * and again on a date change, a map long-click or the search item, setInicial looks up the
 * "Rutero" objects stored for the picked date and the current user. It draws any it finds as a
 * line of "Planeado" markers and then loads only the clients not on that route; with none stored,
 * it loads all clients. Clicking a client's info window queues a new stop in rutero, and the save
 * button merges the queue with the stored stops, requires at least six, asks for confirmation,
 * saves them all and redraws the route. The fields map, rutero, rutaGuardada, fecha and
 * fechaValida are shared by these callbacks.
 */
package ralmetor.pinturasneiraasesor;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds its state in fields so that the map, date-picker, Parse and button callbacks registered in
 * onCreate can read and change the same lists.
 */
public class RuteroActivity extends FragmentActivity {

    /**
     * Stays null until onMapReady runs, so any drawing before that point has no map to use.
     */
    private GoogleMap map;
    ProgressBar circle;
    DatePicker datepicker;
    /**
     * Stops queued by clicks and not yet saved; the save button sends this list to Parse, and it
     * is cleared on a valid date change or a search.
     */
    List<ParseObject> rutero;
    /**
     * Holds the last client list returned by either loader, and is replaced on each successful
     * load.
     */
    List<ParseObject> clientes;
    /**
     * rutaGuardada holds the route objects already stored for the loaded date.
     */
    List<ParseObject> rutaGuardada;
    /**
     * Positions of the stops clicked so far; each click redraws the line through all of them.
     */
    ArrayList<LatLng> points;
    /**
     * Positions of stored stops in the order they were drawn, so each new polyline covers the
     * whole stored route so far.
     */
    ArrayList<LatLng> points2;
    PolylineOptions mpolylineOptions;
    /**
     * Geo points of the stored route for the date; LoadClientesSin leaves out clients whose
     * location matches one of these.
     */
    ArrayList<ParseGeoPoint> puntos;
    /**
     * Gets every marker the loaders add; map.clear removes them from the map but not from this
     * list.
     */
    List<Marker> markers = new ArrayList<Marker>();
    Button save;
    /**
     * Last marker added by a loader; it is overwritten on each loop pass.
     */
    Marker marker;
    /**
     * Date key in day-month-year form with two-digit day and month; queries match it exactly
     * against checkIn_Fecha, so the padding has to match how it is saved.
     */
    String fecha;
    /**
     * Whether the date in the picker passed the date rule. Client markers queue no stop while it
     * does not.
     */
    boolean fechaValida = true;

    LayoutInflater inflater;
    /**
     * Custom toast view, inflated once here, that noInternet shows when its dialog cannot be
     * built.
     */
    View layout2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rutero);
        datepicker = (DatePicker)findViewById(R.id.dPicker);
        save = (Button)findViewById(R.id.btnSave);

        points = new ArrayList<LatLng>();
        points2 = new ArrayList<LatLng>();
        puntos = new ArrayList<ParseGeoPoint>();
        circle = (ProgressBar)findViewById(R.id.progressBar1); //progres con circulo girando

        inflater = getLayoutInflater();
        layout2= inflater.inflate(R.layout.toast2, (ViewGroup) findViewById(R.id.custom_toast_layout_id));

                // The map arrives asynchronously, so every listener that draws on it is registered
                // inside onMapReady.
                MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.gmap);

                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // From here on, setInicial and the loaders can draw.
                        map = googleMap;

                        map.getUiSettings().setZoomControlsEnabled(true);

                        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                // Markers titled "Planeado" are already part of the route, and a
                                // rejected date takes no stops, so clicking then does nothing.
                                // Clicking a client marker hides it and adds a "Planeado" copy in
                                // its place, so the same client cannot be queued twice.
                                if (!marker.getTitle().startsWith("Planeado") && fechaValida){
                                    // A fresh PolylineOptions with every point so far, so the line
                                    // is redrawn from the start each time: the third click adds a
                                    // three-point line over the earlier one- and two-point lines.
                                    PolylineOptions mpolylineOptions = new PolylineOptions();
                                    mpolylineOptions.color(ContextCompat.getColor(RuteroActivity.this, R.color.colorPrimary));
                                    mpolylineOptions.width(3);
                                    points.add(marker.getPosition());
                                    mpolylineOptions.addAll(points);
                                    // Moves to the clicked client but keeps the user's current
                                    // zoom level.
                                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(),map.getCameraPosition().zoom));
                                    map.addPolyline(mpolylineOptions);


                                // DatePicker months are zero-based, hence the +1; day 5 of January
                                // gives "05-01-" followed by the four-digit year.
                                DecimalFormat dFormat = new DecimalFormat("00");
                                String day = dFormat.format(datepicker.getDayOfMonth());
                                String month = dFormat.format(datepicker.getMonth() + 1);
                                int year = datepicker.getYear();
                                fecha = day + "-" + month + "-" + year;


                                // The stop keeps the marker's position, which LoadClientesSin
                                // later compares with client locations to hide clients already on
                                // a route.
                                ParseGeoPoint point = new ParseGeoPoint(marker.getPosition().latitude, marker.getPosition().longitude);

                                // The object is only created locally here; nothing reaches the
                                // server until the save dialog is confirmed.
                                ParseObject parseObject = new ParseObject("Rutero");
                                parseObject.put("User", ParseUser.getCurrentUser().getUsername());
                                parseObject.put("Coord_Actividad", point);
                                // The client name is uppercased after a prefix, so a marker titled
                                // "abc" is stored as "Visita a ABC".
                                parseObject.put("Cliente", "Visita a "+marker.getTitle().toUpperCase());
                                parseObject.put("checkIn_Fecha", fecha);
                                rutero.add(parseObject);

                                Toast.makeText(RuteroActivity.this, parseObject.get("Cliente").toString(), Toast.LENGTH_SHORT).show();
                                // Hiding the client marker and adding a "Planeado" one in its
                                // place means a second click lands on the new marker and is
                                // ignored.
                                marker.setVisible(false);


                                    map.addMarker(new MarkerOptions()
                                            .position(marker.getPosition())
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.cliente_plan))//cliente plan rosa
                                            .title("Planeado: " + marker.getTitle()));

                                // This turns save back on even when setInicial had turned it off
                                // for a stored route, so new stops can be added to that day; the
                                // save handler merges them with the stored ones.
                                save.setClickable(true);
                                save.setBackgroundResource(R.drawable.boton_selec);
                                save.setVisibility(View.VISIBLE);
                                }
                            }

                        });
                        // A long press anywhere on the map reloads the picked date without
                        // dropping the queued stops.
                        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                            @Override
                            public void onMapLongClick(LatLng latLng) {
                                setInicial();
                            }
                        });
                        // The first load draws on the map, so it starts once the map is ready.
                        setInicial();
                    }
                });

                rutero = new ArrayList<ParseObject>();

                // "Today" is taken once, when the activity is created, and every later date check
                // compares against that moment.
                final Calendar myCalendar = Calendar.getInstance();
                myCalendar.setTimeInMillis(System.currentTimeMillis());
                // Starts the picker on today's date; init does not call the listener, so the first
                // load comes from onMapReady instead.
                datepicker.init(myCalendar.get(Calendar.YEAR),myCalendar.get(Calendar.MONTH),myCalendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker, int newYear, int monthOfYear, int dayOfMonth) {
                        int currentYear = myCalendar.get(Calendar.YEAR);
                        int currentDia = myCalendar.get(Calendar.DAY_OF_MONTH);
                        int currentMes = myCalendar.get(Calendar.MONTH);

                        // Accepts only dates from today to the end of the current year. If today
                        // is day 15 of month 3, day 14 is refused, day 15 and any later day that
                        // year pass, and any date in another year fails the year test.
                        if (newYear == currentYear && (monthOfYear > currentMes || (monthOfYear == currentMes && dayOfMonth >= currentDia))) {
                            fechaValida = true;
                            save.setClickable(true);
                            save.setBackgroundResource(R.drawable.boton_selec);
                            // Stops queued for the previous date are dropped, as the search item
                            // does, before the new date is loaded.
                            rutero.clear();
                            // método para cargar los pin de los clientes pendientes por visita
                            setInicial();

                        } else {
                            // A refused date keeps the previous date's queue and map but blocks
                            // saving and new stops.
                            fechaValida = false;
                            save.setClickable(false);
                            save.setBackgroundResource(R.drawable.btn_null);
                            Toast.makeText(RuteroActivity.this, getString(R.string.anio_equivocado), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                            // Runs the reveal animation before any checks, so the button animates
                            // even when the save is then refused.
                            SetAnimation(v);
                            // Adds the stored stops so the six-visit minimum counts the whole day,
                            // and passes through a HashSet so an object already in the queue is
                            // kept once; the list's order then follows the set, not insertion.
                            if (rutaGuardada != null){
                                rutero.addAll(rutaGuardada);
                                Set<ParseObject> set = new HashSet<ParseObject>();
                                set.addAll(rutero);
                                rutero.clear();
                                rutero.addAll(set);
                            }

                            // Example: two stored stops plus three new ones give five, so the
                            // reminder dialog opens instead of the save prompt.
                            if (rutero.size() >= 6) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(RuteroActivity.this);
                                builder.setIcon(R.drawable.ruta);
                                builder.setTitle("¿Seguro desea guardar esta ruta?");
                                // The message shows fecha as last set by a load or a click, which
                                // is the date the objects carry.
                                builder.setMessage("Confirme estar seguro de guardar esta ruta de planificación, para la fecha " + fecha + ". Recuerde que al guardar no se puede modificar y que esta planeación afecta su rendimiento.")
                                        .setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                //guarda datos en la base de datos parse
                                                    circle.setVisibility(View.VISIBLE);

                                                // Saves every object in rutero in one background
                                                // call, including stored ones that were merged in.
                                                ParseObject.saveAllInBackground(rutero, new SaveCallback()  {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if (e == null) {

                                                                // After a successful save the client markers are
                                                                // removed and only the route read back from the
                                                                // server is drawn.
                                                                map.clear();
                                                                ParseQuery<ParseObject> query = ParseQuery.getQuery("Rutero");
                                                                query.whereEqualTo("checkIn_Fecha", fecha);
                                                                query.whereEqualTo("User", ParseUser.getCurrentUser().getUsername());
                                                                query.findInBackground(new FindCallback<ParseObject>() {
                                                                    @Override
                                                                    public void done(List<ParseObject> list, ParseException e) {
                                                                        if (e == null) {
                                                                            // Each object adds one point to points2 and a new
                                                                            // polyline through all points so far, as setInicial
                                                                            // does.
                                                                            for (ParseObject rutero : list) {
                                                                                double latitud = rutero.getParseGeoPoint("Coord_Actividad").getLatitude();
                                                                                double longitud = rutero.getParseGeoPoint("Coord_Actividad").getLongitude();
                                                                                LatLng latLng = new LatLng(latitud, longitud);
                                                                                String title = rutero.getString("Cliente");

                                                                                marker = map.addMarker(new MarkerOptions()
                                                                                        .position(new LatLng(latitud, longitud))
                                                                                        .title("Planeado: "+title)//título
                                                                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.cliente_plan))//cambia el ícono
                                                                                        .draggable(false));
                                                                                markers.add(marker);

                                                                                mpolylineOptions = new PolylineOptions();
                                                                                mpolylineOptions.width(3);
                                                                                mpolylineOptions.color(ContextCompat.getColor(RuteroActivity.this, R.color.colorPrimary));
                                                                                points2.add(latLng);
                                                                                mpolylineOptions.addAll(points2);
                                                                                map.addPolyline(mpolylineOptions);
                                                                            }

                                                                            Toast.makeText(RuteroActivity.this, "Tu ruta ha sido guardada con Exito.", Toast.LENGTH_LONG).show();
                                                                            circle.setVisibility(View.GONE);
                                                                            // Save is turned off because the date now has a
                                                                            // stored route.
                                                                            save.setClickable(false);
                                                                            save.setBackgroundResource(R.drawable.btn_null);

                                                                        } else if (e.getCode() == ParseException.CONNECTION_FAILED) {
                                                                            circle.setVisibility(View.GONE);
                                                                            noInternet();
                                                                        } else {
                                                                            circle.setVisibility(View.GONE);
                                                                            Toast.makeText(RuteroActivity.this, "No se pudo guardar la ruta: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                                                        }

                                                                    }
                                                                });



                                                            } else if (e.getCode() == ParseException.CONNECTION_FAILED) {
                                                                circle.setVisibility(View.GONE);
                                                                noInternet();
                                                            } else {
                                                                circle.setVisibility(View.GONE);
                                                                Toast.makeText(RuteroActivity.this, "No se pudo guardar la ruta: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });

                                            }
                                        }
                                    )
                                .setNegativeButton("Revisar bien", new DialogInterface.OnClickListener() {
                                    // Cancelling keeps the queue, including the stored objects
                                    // merged in, so the user can add stops and press save again.
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User cancelled the dialog
                                    }
                                });

                                // Create the AlertDialog object and show it
                                builder.create().show();
                            }else{

                                // Too few stops: nothing is sent, and the merged queue stays as it
                                // is.
                                AlertDialog.Builder builder = new AlertDialog.Builder(RuteroActivity.this);
                                builder.setTitle("Debe cumplir un minimo de 6 visitas diarias");
                                builder.setMessage("Has planificado un numero de visitas menor a minimo establecido, por favor aumenta mas visita a tu planeacion.");
                                builder.setIcon(R.drawable.info);
                                builder.setPositiveButton("Seguir planeando",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                                builder.create().show();
                            }
                        }

                });

    } // fin del onCreate

    /**
     * Reloads the map for the date in the picker. It queries that day's stored stops, then picks
     * the loader: stored stops lead to LoadClientesSin with save off, no stops to LoadClientes
     * with save on. Callers that must not keep old queued stops clear rutero first.
     */
    public void setInicial() {
        circle.setVisibility(View.VISIBLE);
        // The route stored for another date is no longer the one shown.
        rutaGuardada = null;
        // map stays null until onMapReady has run, which makes the first call. The try keeps a
        // call made before that, from the menu, from stopping before the query is sent.
        try {
            map.clear();
            points2.clear();
            puntos.clear();
        }catch (Exception e){
            e.printStackTrace();
        }
        DecimalFormat dFormat = new DecimalFormat("00");

        // calendário
        fecha = dFormat.format(datepicker.getDayOfMonth()) + "-" + dFormat.format(datepicker.getMonth() + 1) + "-" + datepicker.getYear();
        // Only the current user's stops for this exact date string are returned.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Rutero");
        query.whereEqualTo("checkIn_Fecha", fecha);
        query.whereEqualTo("User", ParseUser.getCurrentUser().getUsername());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> list, final ParseException e) {
                try {
                    // A failed query stops the spinner and says why; a lost connection offers
                    // the retry.
                    if (e != null) {
                        circle.setVisibility(View.GONE);
                        if (e.getCode() == ParseException.CONNECTION_FAILED) {
                            noInternet();
                        } else {
                            Toast.makeText(RuteroActivity.this, "No se pudo cargar el rutero: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    // A stored route exists for this date. Save is turned off, those objects are
                    // kept in rutaGuardada, and only clients not already on the route are loaded
                    // afterwards.
                    } else if (!list.isEmpty()) {
                        // Kept so the save button can merge and count these stops together with
                        // new ones.
                        rutaGuardada = list;
                        for (ParseObject rutero : list) {
                        double latitud = rutero.getParseGeoPoint("Coord_Actividad").getLatitude();
                        double longitud = rutero.getParseGeoPoint("Coord_Actividad").getLongitude();

                                // Filled before LoadClientesSin runs, since that query reads
                                // puntos when it is built.
                                puntos.add(rutero.getParseGeoPoint("Coord_Actividad"));


                        LatLng latLng = new LatLng(latitud, longitud);
                        String title = rutero.getString("Cliente");

                        marker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(latitud, longitud))
                                .title("Planeado: "+title)//título
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.cliente_plan))//cambia el ícono
                                .draggable(false));
                        markers.add(marker);

                        // Same growing-line pattern as in the click handler: with three stops,
                        // lines of one, two and three points are drawn, and the last covers the
                        // whole route.
                        mpolylineOptions = new PolylineOptions();
                        mpolylineOptions.width(3);
                        mpolylineOptions.color(ContextCompat.getColor(RuteroActivity.this, R.color.colorPrimary));
                        points2.add(latLng);
                        mpolylineOptions.addAll(points2);
                        map.addPolyline(mpolylineOptions);
                        // Moves the camera on each pass, so it ends at the last stored stop, at
                        // zoom 13.
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitud, longitud), 13.0f));
                    }
                        circle.setVisibility(View.GONE);
                    // A date with a stored route starts with save off; a click on a client turns
                    // it back on.
                    save.setClickable(false);
                    save.setBackgroundResource(R.drawable.btn_null);
                    save.setVisibility(View.VISIBLE);
                    Toast.makeText(RuteroActivity.this, "Su rutero para este dia "+ fecha, Toast.LENGTH_LONG).show();
                    // Called once the loop has filled puntos, so the filter sees every stored
                    // location.
                    LoadClientesSin();

                    } else {
                        circle.setVisibility(View.GONE);
                        // With no stored route, saving is allowed as soon as stops are queued.
                        save.setClickable(true);
                        save.setBackgroundResource(R.drawable.boton_selec);
                        save.setVisibility(View.VISIBLE);
                        Toast.makeText(RuteroActivity.this, "No existe rutero programado para este dia.", Toast.LENGTH_LONG).show();
                        LoadClientes();
                    }
                }catch (Exception ex){
                        ex.printStackTrace();

                    }
                }

            });

    }

    /**
     * Loads the user's clients, at most 1000, whose location is not among the stored stops in
     * puntos, and draws each as a client marker, red when CodigoRojo is set.
     */
    private void LoadClientesSin()
    { //trae los clientes pendientes por visitar

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Clientes");
        query.whereEqualTo("Asesor", ParseUser.getCurrentUser().getUsername()); // Esto saca los valores del responsable 'logueado' y lo consulta en DB.
        // Exact geo-point matching: a client drops out only when its Ubicacion equals a stored
        // Coord_Actividad, which holds when the stop came from that client's marker.
        query.whereNotContainedIn("Ubicacion", puntos);
        query.setLimit(1000);

        // The clients arrive in a callback on the main thread, so the screen does not wait for the
        // server.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                BitmapDescriptor icono = null;
                if (e == null) {
                    clientes = objects;
                    for (ParseObject cliente : clientes) {
                        double latitud = cliente.getParseGeoPoint("Ubicacion").getLatitude();
                        double longitud = cliente.getParseGeoPoint("Ubicacion").getLongitude();

                        String title = cliente.get("Nombre").toString();
                        // getBoolean treats a missing CodigoRojo as false, so such clients get the
                        // normal icon.
                        boolean rojo = cliente.getBoolean("CodigoRojo");
                        if (rojo){
                            icono = BitmapDescriptorFactory.fromResource(R.drawable.cliente_red);

                        }else{
                            icono = BitmapDescriptorFactory.fromResource(R.drawable.cliente);
                        }
                        marker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(latitud, longitud))
                                .title(title)//título
                                .icon(icono)//cambia el ícono
                                .draggable(false));
                        markers.add(marker);
                        // Moves the camera on every client, so it ends on the last client in the
                        // result.
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitud, longitud), 13.0f));


                    }
                } else {
                    // Load errors are only printed, with no message or retry for the user.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads all of the user's clients, at most 1000, with no route filter, for dates that have no
     * stored stops; it draws them the same way as LoadClientesSin.
     */
    public void LoadClientes()
    { //trae todos clientes
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Clientes");
        query.whereEqualTo("Asesor", ParseUser.getCurrentUser().getUsername()); // Esto saca los valores del responsable 'logueado' y lo consulta en DB.
        query.setLimit(1000);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                BitmapDescriptor icono = null;
                if (e == null) {
                    clientes = objects;
                    for (ParseObject cliente : clientes) {
                        double latitud = cliente.getParseGeoPoint("Ubicacion").getLatitude();
                        double longitud = cliente.getParseGeoPoint("Ubicacion").getLongitude();

                        String title = cliente.get("Nombre").toString();
                        boolean rojo = cliente.getBoolean("CodigoRojo");
                        if (rojo){
                            icono = BitmapDescriptorFactory.fromResource(R.drawable.cliente_red);

                        }else{
                            icono = BitmapDescriptorFactory.fromResource(R.drawable.cliente);
                        }
                        marker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(latitud, longitud))
                                .title(title)//título
                                .icon(icono)//cambia el ícono
                                .draggable(false));
                        markers.add(marker);
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitud, longitud), 13.0f));

                    }
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Offers a retry that recreates the activity, so onCreate runs again and the whole load for
     * today's date restarts, dropping any queued stops. If building or showing the dialog throws,
     * the prepared custom toast is shown instead.
     */
    public void noInternet(){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(RuteroActivity.this);
            builder.setTitle("Sin conexion...");
            builder.setIcon(R.drawable.no_internet);
            builder.setMessage("No logramos conectar la aplicación a internet. Tal vez falló tu proveedor de servicio. Inténtalo de nuevo.");
            builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    RuteroActivity.this.recreate();
                }
            });
            builder.create().show();

        }catch (Exception e){

            // The fallback uses the application context and the layout inflated in onCreate, shown
            // centered on the right edge.
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout2);
            toast.show();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The search item drops queued stops before reloading, so only the picked date's stored
        // route and clients remain.
        if(id == R.id.action_search){
            rutero.clear();
            setInicial();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
            super.onBackPressed();
        }

    /**
     * Plays a circular reveal from the view's center. The end radius reaches the corners: a 200 by
     * 100 view gives cx 100, cy 50 and a radius of about 111.8.
     */
    public void SetAnimation(View v) {
        // get the center for the clipping circle
        int cx = (v.getWidth() / 2);
        int cy = (v.getHeight() / 2);

        // get the final radius for the clipping circle
        float finalRadius = (float) Math.hypot(cx, cy);

        Animator anim= null;
        // create the animator for this view (the start radius is zero)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             anim =
                    ViewAnimationUtils.createCircularReveal(v, cx, cy, 0, finalRadius);

        }

// make the view visible and start the animation
        v.setVisibility(View.VISIBLE);
        anim.start();
    }
}
