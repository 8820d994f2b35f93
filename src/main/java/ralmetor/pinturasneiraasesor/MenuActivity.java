/*
 * Shows a sales advisor's home screen: the profile, an active/inactive switch, and charts of
 * today's route and this month's client visits, all read from Parse. onCreate connects a Google
 * API client for activity recognition, starts a background sync of the local datastore, and starts
 * a location service. It also runs checkBloqueo, loadChart and loadChart1 through AsyncTask.
 * CheckStatus fills the profile and sets the switch from the stored Estado while mostrandoEstado
 * is raised, so the switch listener writes nothing during that step. A user flip of the switch
 * writes Estado to the pinned copy and to the server, and going inactive sends a push to the
 * channel in ciudad, which CheckStatus sets. The chart loaders share the colors list and the
 * metric fields, and they write their results back to the user's Usuario row.
 */
package ralmetor.pinturasneiraasesor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the GoogleApiClient callbacks so that mApiClient, built in onCreate with this
 * activity as listener, reports its connection here; onConnected is where activity-recognition
 * updates are requested.
 */
public class MenuActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * City taken from the Usuario row in CheckStatus and used as the push channel when the user
     * goes inactive; it stays null until one of CheckStatus's callbacks has read a row.
     */
    String ciudad;
    /**
     * Profile labels filled by CheckStatus; nombre shows the row's name in the server branch but
     * the login username in the local branch.
     */
    TextView nombre, direccion, telefono, email;

    /**
     * Looked up only inside the photo download callbacks, where the decoded bitmap is set on it as
     * a RoundImage.
     */
    ImageView imageView1;
    /**
     * Both buttons start another screen and finish this one; the switch and CheckStatus turn their
     * clickability and background on or off together.
     */
    Button mnuevoCliente, mregistroActividad;
    /**
     * Mirrors the stored Estado: checked means ACTIVO. It is set by CheckStatus and changed by the
     * user, and only user changes reach the listener body.
     */
    Switch inOut;
    /** True while CheckStatus shows the stored state on the switch, so its listener writes nothing. */
    boolean mostrandoEstado;
    /**
     * Spinners that stand in for each button while it launches its screen.
     */
    ProgressBar loading, loading1;

    //Constante para los App Prefs
    public static final String PREFS_UNIDAD = "MiUnidad";
    /**
     * PREFS_UNIDAD names the preference file holding the key "ObjectId". MI_OBJECT_ID is static,
     * so every instance shares it; onCreate overwrites it with the intent extra "ObjectId", which
     * is null when the extra is absent, and it serves only as the default when the preference is
     * missing.
     */
    public static String MI_OBJECT_ID = "mi objevtId";
    /**
     * Server objectId of the user's Usuario row, resolved in onCreate; the switch listener fetches
     * the row by this id for every server write.
     */
    String UsuarioObjectId;
    /**
     * Captured once when the activity object is constructed, before onCreate, so a later login or
     * logout is not seen by this instance.
     */
    ParseUser currentUser = ParseUser.getCurrentUser();
    /**
     * Pinned local copy of the Usuario row built in CheckStatus's server branch; it stays null
     * when the row was found locally, hence the null check before unpinning it.
     */
    ParseObject muser;
    /**
     * Keeps the last rounded photo drawable set on imageView1.
     */
    RoundImage roundedImage;

    /**
     * Route-progress chart redrawn by loadChart; tapping a slice reloads it.
     */
    PieChart pieChart;
    /**
     * Percentage of today's route already visited, 0 to 100, computed in loadChart and saved to
     * the user row as text.
     */
    float rendimiento;
    /**
     * Colors shared by all three charts, applied in order: the first slice or bar gets rojo, the
     * second magenta, the third colorPrimary. loadChart replaces this list with a new one holding
     * the same three colors.
     */
    ArrayList<Integer> colors;

    /**
     * Monthly coverage chart redrawn by loadChart1; tapping a slice reloads it.
     */
    PieChart pieChart1;
    /**
     * Visits per client as a percentage of the monthly target, set in loadChart1; unlike
     * rendimiento it has no upper bound.
     */
    float cobertura;
    /**
     * Bar chart with three bars in index order: registered clients, visits this month, new clients
     * this month.
     */
    HorizontalBarChart hChart;
    /**
     * Counts kept as floats so the coverage division needs no cast; they are 0 until loadChart1
     * fills them.
     */
    float nuevos, clientes, visitas;
    /** Today's route entries, counted by loadChart. */
    int totalRuta;
    /**
     * Used by two flows: the status-check dialog opened in onCreate and the sync dialog opened by
     * sincronizarBasedeDatos(true), which replaces this reference. The sync started in onCreate
     * passes false, so it never touches this field before it is assigned.
     */
    ProgressDialog mProgressDialog;

    /**
     * Client for the activity-recognition API; connected in onCreate and disconnected in
     * onDestroy.
     */
    public GoogleApiClient mApiClient;
    /**
     * Expected visits per client per month, the divisor that turns visits per client into
     * coverage; with 4, one visit per client is 25 percent.
     */
    float NUMERO_DE_VISITAS_AL_MES_POR_CLIENTE = 4f;

    /**
     * Builds the screen in a fixed order: API client and sync first, then the background chart
     * loads, then the views, placeholder charts, user id, status check, location service and
     * listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before any findViewById call, since all view lookups below depend
        // on it.
        super.onCreate(savedInstanceState);
        // Every view field used by the callbacks comes from this layout.
        setContentView(R.layout.activity_menu);

        //GoogleAPIClient initialization
        mApiClient = new GoogleApiClient.Builder(this)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connection is asynchronous; the outcome arrives in onConnected or onConnectionFailed.
        mApiClient.connect();

        // Sincronizar base de datos local
        sincronizarBasedeDatos(false);

        // Comprobar si esta bloqueado
        // Crear y Cargar los Charts.
        AsyncTask.execute(new Runnable() {
            // AsyncTask.execute runs this Runnable on AsyncTask's serial executor, so the three
            // calls run in order on a worker thread.
            @Override
            public void run() {
                // Each call only starts Parse background queries and returns; the charts are
                // looked up further down in onCreate, and the query callbacks read those fields
                // when their results arrive.
                checkBloqueo();
                loadChart();
                loadChart1();
            }
        });

        // Binds the views used by CheckStatus, the switch listener and the button handlers.
        nombre = (TextView) findViewById(R.id.txtNombres);
        direccion = (TextView) findViewById(R.id.txtDirec);
        telefono = (TextView) findViewById(R.id.txtMovil);
        email = (TextView) findViewById(R.id.txtEmail);
        mnuevoCliente = (Button) findViewById(R.id.btnnuevocliente);
        mregistroActividad = (Button) findViewById(R.id.btnnuevaactividad);
        inOut = (Switch) findViewById(R.id.swInOut);
        loading = (ProgressBar) findViewById(R.id.pBReg);
        loading1 = (ProgressBar) findViewById(R.id.progressBar2);

        // Draws a placeholder: rendimiento is still 0 here, so the centre reads 0% until loadChart
        // replaces the data.
        pieChart = (PieChart) findViewById(R.id.pieChart);
        pieChart.setHoleRadius(40f);
        pieChart.setDrawCenterText(true);
        pieChart.setCenterText("0%");
        pieChart.setCenterTextSizePixels(40f);
        pieChart.setRotationEnabled(true);
        // Animates both axes over 1500 ms; loadChart repeats the same call when it redraws.
        pieChart.animateXY(1500, 1500);


        // With rendimiento at 0 the slices are 0 and 100, so the whole ring shows the second
        // color. The second argument is stored as the entry's data object.
        ArrayList<PieEntry> valores = new ArrayList<>();
        valores.add(new PieEntry(rendimiento, 0));
        valores.add(new PieEntry(100 - rendimiento, 1));

        // Built here for the placeholder charts; getColor on Resources reads the color from the
        // app theme's resources.
        colors = new ArrayList<>();
        colors.add(getResources().getColor(R.color.rojo));
        colors.add(getResources().getColor(R.color.magenta));
        colors.add(getResources().getColor(R.color.colorPrimary));

        // Slice spacing of 3 separates the done and remaining parts; values are hidden because the
        // centre text already shows the percentage.
        PieDataSet pieDataSet = new PieDataSet(valores, "Rendimiento");
        pieDataSet.setSliceSpace(3f);
        pieDataSet.setColors(colors);

        // Hides the numbers drawn on the slices, since the centre text already shows the
        // percentage.
        PieData pieData = new PieData(pieDataSet);
        pieData.setDrawValues(false);

        pieChart.setData(pieData);
        // Passing null clears any highlighted slice before the first draw.
        pieChart.highlightValues(null);
        pieChart.invalidate();

        // Any slice tap re-runs loadChart, which queries the server again, redraws and saves
        // rendimiento to the user row again.
        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // The animation restarts at once; the redraw with new data comes later, when
                // loadChart's queries return.
                pieChart.animateXY(1500, 1500);
                loadChart();
            }

            @Override
            public void onNothingSelected() {
            }
        });

        // Coverage placeholder with the same style as the route chart; cobertura is still 0 here.
        pieChart1 = (PieChart) findViewById(R.id.pieChart1);
        pieChart1.setHoleRadius(40f);
        pieChart1.setDrawCenterText(true);
        pieChart1.setCenterText("0%");
        pieChart1.setCenterTextSizePixels(40f);
        pieChart1.setRotationEnabled(true);
        pieChart1.animateXY(1500, 1500);


        // Same two-slice layout as the route chart: coverage, then the remainder to 100.
        ArrayList<PieEntry> valores1 = new ArrayList<>();
        valores1.add(new PieEntry(cobertura, 0));
        valores1.add(new PieEntry(100 - cobertura, 1));

        // Shares the colors list with the route chart, so both rings use the same two colors.
        PieDataSet pieDataSet1 = new PieDataSet(valores1, "Cobertura");
        pieDataSet1.setSliceSpace(3f);
        pieDataSet1.setColors(colors);

        PieData pieData1 = new PieData(pieDataSet1);
        pieData1.setDrawValues(false);

        pieChart1.setData(pieData1);
        pieChart1.highlightValues(null);
        pieChart1.invalidate();
        // A slice tap re-runs loadChart1, which recounts clients and visits, redraws this chart
        // and the bar chart, and writes the counts to the user row again.
        pieChart1.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                pieChart1.animateXY(1500, 1500);
                loadChart1();
            }

            @Override
            public void onNothingSelected() {
            }
        });


        // Horizontal bars with values drawn beyond the bar ends and no grid background.
        hChart = (HorizontalBarChart) findViewById(R.id.horizontalChart);
        hChart.setDrawBarShadow(false);
        hChart.setDrawValueAboveBar(true);
        hChart.setDrawGridBackground(false);

        // Light grid lines of width 0.3 along the category axis help read which bar is which.
        XAxis xAxis = hChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setGridLineWidth(0.3f);

        // The left value axis gets the same thin grid; the right axis shows only its line.
        YAxis yAxisLeft = hChart.getAxisLeft();
        yAxisLeft.setDrawAxisLine(true);
        yAxisLeft.setDrawGridLines(true);
        yAxisLeft.setGridLineWidth(0.3f);

        // The right axis draws its line but no grid, so only one set of value grid lines shows.
        YAxis yAxisRight = hChart.getAxisRight();
        yAxisRight.setDrawAxisLine(true);
        yAxisRight.setDrawGridLines(false);

        // All three values are 0 here; the x value of each entry is the index that
        // IndexAxisValueFormatter maps to a label below.
        ArrayList<BarEntry> vals = new ArrayList<>();
        ArrayList<String> vals1 = new ArrayList<>();
        vals.add(new BarEntry(0, clientes));
        vals.add(new BarEntry(1, visitas));
        vals.add(new BarEntry(2, nuevos));

        vals1.add("Clientes registrados");
        vals1.add("Visitas realizadas");
        vals1.add("Clientes nuevos");

        // Labels are matched by position: index 0 is registered clients, 1 visits, 2 new clients,
        // so the order of vals and vals1 has to stay aligned.
        hChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(vals1));

        // Three entries and three colors give each bar its own color.
        BarDataSet dataSet = new BarDataSet(vals, "Gestion el Asesor");
        dataSet.setColors(colors);


        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        // Value text of size 10 is drawn next to each bar; loadChart1 later replaces this data and
        // hides the legend.
        BarData data = new BarData(dataSets);
        data.setValueTextSize(10f);
        hChart.setData(data);
        hChart.animateY(2500);

        // Replaces the static default with the extra passed by the launching screen; the catch
        // covers an exception from reading the intent.
        try {
            MI_OBJECT_ID = getIntent().getStringExtra("ObjectId");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both the id lookup here and the one in CheckStatus read the same private preference
        // file.
        SharedPreferences prefs = getSharedPreferences(PREFS_UNIDAD, MODE_PRIVATE);
        // A saved preference wins; the intent extra is only the fallback, and both can be null.
        UsuarioObjectId = prefs.getString("ObjectId", MI_OBJECT_ID);

        // The task's doInBackground only starts a Parse query; the profile, switch and dialog are
        // handled in that query's callbacks.
        new CheckStatus().execute();

        //Iniciamos el Progress Dialog
        mProgressDialog = new ProgressDialog(MenuActivity.this);
        // Dismissed by CheckStatus once a Usuario row has been read, or when the server lookup
        // returns no row.
        mProgressDialog.setTitle("Espere por favor...");
        mProgressDialog.setMessage("Comprobando información...");
        // Shown as soon as it is built, while CheckStatus's lookup is still running.
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.show();

        //Solicitar Seguimiento (GPS)
        Intent intent = new Intent(getBaseContext(), MiServicioLoc.class);
        // Medium accuracy and medium power are passed as Criteria constants for MiServicioLoc to
        // read.
        intent.putExtra("criteriaAccuracy", Criteria.ACCURACY_MEDIUM);
        intent.putExtra("criteriaPower", Criteria.POWER_MEDIUM);
        // 30 * 60 * 1000 is 1,800,000 ms, that is 30 minutes between updates.
        intent.putExtra("minTime", 30 * 60 * 1000);
        // Minimum distance of 5, in whatever unit MiServicioLoc reads it.
        intent.putExtra("minDistance", 5);
        // The location service is started again on every onCreate; startService delivers a new
        // intent to a service that is already running.
        startService(intent);

        // The catch covers a screen without an action bar, where getActionBar returns null, and a
        // null current user.
        try {
            getActionBar().setSubtitle("Bienvenido " + currentUser.getUsername().toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Opens the new-client screen; the hide-and-spinner swap is undone right after
        // startActivity, which returns before the next screen appears.
        mnuevoCliente.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Loads the press animation and attaches it to the button.
                Animation myAnim = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.button_anim);
                mnuevoCliente.setAnimation(myAnim);
                mnuevoCliente.setBackgroundResource(R.drawable.btn_null);
                mnuevoCliente.setBackgroundResource(R.drawable.boton_selec);
                // The button and its spinner trade places only for the moment between these calls,
                // since startActivity does not wait for the new screen.
                mnuevoCliente.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                Intent intento = new Intent(MenuActivity.this, ClienteActivity.class);
                // ClienteActivity is started before finish, so the new screen takes this one's
                // place on the back stack.
                startActivity(intento);
                mnuevoCliente.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                // finish removes the menu, so Back from the client screen does not return to this
                // instance.
                finish();
            }
        });


        // Same launch pattern as the new-client button, but for RegistroActivity and with the
        // green background.
        mregistroActividad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Animation myAnim = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.button_anim);
                mregistroActividad.setAnimation(myAnim);
                mregistroActividad.setBackgroundResource(R.drawable.btn_null);
                mregistroActividad.setBackgroundResource(R.drawable.boton_selec_verde);
                // Hides the button and shows loading1 until startActivity returns.
                mregistroActividad.setVisibility(View.GONE);
                loading1.setVisibility(View.VISIBLE);
                Intent intento = new Intent(MenuActivity.this, RegistroActivity.class);
                startActivity(intento);
                mregistroActividad.setVisibility(View.VISIBLE);
                loading1.setVisibility(View.GONE);
                finish();
            }
        });


        // Reacts only to user changes; when mostrandoEstado is true the change comes from
        // CheckStatus and nothing is written.
        inOut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mostrandoEstado) return;
                // Checked means active: both buttons are enabled before the state is written, so
                // they respond even if the save fails.
                if (isChecked) {
                    mnuevoCliente.setClickable(true);
                    mnuevoCliente.setBackgroundResource(R.drawable.boton_selec);
                    mregistroActividad.setClickable(true);
                    mregistroActividad.setBackgroundResource(R.drawable.boton_selec_verde);

                    // No constraint is set, so this returns whichever Usuario row is pinned
                    // locally, from the sync chain or from muser in CheckStatus.
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Usuario");

                    // Reads only the local datastore, so no network is needed for the first
                    // lookup.
                    query.fromLocalDatastore();
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            // No pinned row, or a lookup error, falls back to writing the server
                            // row directly by UsuarioObjectId.
                            if (object == null) {
                                ParseQuery<ParseObject> query = ParseQuery.getQuery("Usuario");
                                // Fetches the server row by UsuarioObjectId; on success the row is
                                // marked active and saved in the background.
                                query.getInBackground(UsuarioObjectId, new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject object, ParseException e) {
                                        if (e == null) {

                                            // The success toast appears only after the server
                                            // confirms the save.
                                            object.put("Estado", "ACTIVO");
                                            object.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e == null) {

                                                        Toast toast = Toast.makeText(MenuActivity.this, "Su estado es: ACTIVO / TRABAJANDO", Toast.LENGTH_LONG);
                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                        toast.show();

                                                    } else {
                                                        Toast.makeText(MenuActivity.this, "ERROR: Algo ha salido mal, intentelo de nuevo.", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        } else {
                                            // The user row could not be fetched, so nothing was saved.
                                            Toast.makeText(MenuActivity.this, "ERROR: Algo ha salido mal, intentelo de nuevo.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            } else {
                                // With a pinned row, the local copy is updated and pinned first,
                                // so the state shows offline.
                                object.put("Estado", "ACTIVO");
                                // Only after the local pin succeeds is the server row fetched and
                                // queued with saveEventually, which Parse keeps until it can reach
                                // the server.
                                object.pinInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            // A failed server fetch here is silent; the local copy
                                            // already says ACTIVO.
                                            ParseQuery<ParseObject> query = ParseQuery.getQuery("Usuario");
                                            query.getInBackground(UsuarioObjectId, new GetCallback<ParseObject>() {
                                                @Override
                                                public void done(ParseObject object, ParseException e) {
                                                    if (e == null) {
                                                        object.put("Estado", "ACTIVO");
                                                        // saveEventually queues the write and returns
                                                        // without confirmation.
                                                        object.saveEventually();
                                                    }
                                                }
                                            });

                                            // This toast reports the local pin; the server fetch
                                            // above is still pending.
                                            Toast toast = Toast.makeText(MenuActivity.this, "Su estado es: ACTIVO / TRABAJANDO", Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();

                                        } else {
                                            Toast.makeText(MenuActivity.this, "ERROR: Algo ha salido mal, intentelo de nuevo.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    });


                } else {
                    // Unchecked means inactive: both buttons are disabled and greyed before the
                    // state is written.
                    mnuevoCliente.setClickable(false);
                    mnuevoCliente.setBackgroundResource(R.drawable.btn_null);
                    mregistroActividad.setClickable(false);
                    mregistroActividad.setBackgroundResource(R.drawable.btn_null);


                    // Same unconstrained local lookup as the active branch.
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Usuario");

                    query.fromLocalDatastore();
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            // No pinned row: the server row is written directly, and the push goes
                            // out only after that save succeeds.
                            if (object == null) {
                                ParseQuery<ParseObject> query = ParseQuery.getQuery("Usuario");

                                query.getInBackground(UsuarioObjectId, new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject object, ParseException e) {
                                        if (e == null) {

                                            // The server row is marked inactive and saved; the
                                            // toast and push follow in the save callback.
                                            object.put("Estado", "INACTIVO");
                                            object.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e == null) {
                                                        Toast toast = Toast.makeText(MenuActivity.this, "Su estado es: INACTIVO / NO TRABAJANDO", Toast.LENGTH_LONG);
                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                        toast.show();

                                                        try {
                                                            // A 12-hour time with an AM/PM marker, such as 03:05
                                                            // PM, inserted into the push text.
                                                            CharSequence hora = DateFormat.format("hh:mm aa", new Date().getTime());
                                                            JSONObject obj = new JSONObject();
                                                            // The payload carries an intent action for the
                                                            // receiving side, a readable message and the user's
                                                            // objectid.
                                                            obj.put("action", "pinturasneirasupervisor.ralmetor.pinturasneirasupervisor.NOTIFICACION_PUSH");
                                                            obj.put("string", "El sistema registra que el usuario: " + object.getString("nombre").toUpperCase() + " cambió su estado como INACTIVO a las " + hora);
                                                            obj.put("objectid", UsuarioObjectId);

                                                            // Goes to the channel named by ciudad, the city that
                                                            // CheckStatus read from the Usuario row.
                                                            ParsePush push = new ParsePush();
                                                            push.setChannel(ciudad);
                                                            push.setData(obj);
                                                            push.sendInBackground();
                                                            // With no arguments this unpins every object under
                                                            // the default pin, which includes the clients, route
                                                            // and user rows pinned by the sync chain.
                                                            ParseObject.unpinAllInBackground();
                                                            // muser is null when CheckStatus found the row
                                                            // locally, since only its server branch builds it.
                                                            if (muser != null) {
                                                                muser.unpinInBackground();
                                                            }
                                                        } catch (JSONException e1) {
                                                            e1.printStackTrace();
                                                        }
                                                    } else {
                                                        Toast.makeText(MenuActivity.this, "ERROR: Algo ha salido mal, intentelo de nuevo", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });

                                        } else {
                                            // The user row could not be fetched, so nothing was saved.
                                            Toast.makeText(MenuActivity.this, "ERROR: Algo ha salido mal, intentelo de nuevo.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            } else {
                                // With a pinned row, the inactive state is pinned locally before
                                // the server is touched.
                                object.put("Estado", "INACTIVO");
                                object.pinInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            ParseQuery<ParseObject> query = ParseQuery.getQuery("Usuario");
                                            // The server row gets the same state through
                                            // saveEventually, and all default pins are dropped
                                            // afterwards, including the copy just pinned.
                                            query.getInBackground(UsuarioObjectId, new GetCallback<ParseObject>() {
                                                @Override
                                                public void done(ParseObject object, ParseException e) {
                                                    if (e == null) {
                                                        object.put("Estado", "INACTIVO");
                                                        object.saveEventually();
                                                        // Runs only after the server row was fetched; if
                                                        // that fetch fails, the local pins stay.
                                                        ParseObject.unpinAllInBackground();
                                                    }
                                                }
                                            });


                                            // Toast and push both go out right after the local
                                            // pin, without waiting for the server write.
                                            Toast toast = Toast.makeText(MenuActivity.this, "Su estado es: INACTIVO / NO TRABAJANDO", Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();

                                            try {
                                                CharSequence hora = DateFormat.format("hh:mm aa", new Date().getTime());
                                                JSONObject obj = new JSONObject();
                                                obj.put("action", "pinturasneirasupervisor.ralmetor.pinturasneirasupervisor.NOTIFICACION_PUSH");
                                                // This message uses the login username, while the
                                                // server branch above uses the row's nombre field.
                                                obj.put("string", "El sistema registra que el usuario: " + currentUser.getUsername().toUpperCase() + " cambió su estado como INACTIVO a las " + hora);
                                                obj.put("objectid", UsuarioObjectId);

                                                ParsePush push = new ParsePush();
                                                push.setChannel(ciudad);
                                                push.setData(obj);
                                                push.sendInBackground();
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }

                                        } else {
                                            Toast.makeText(MenuActivity.this, "ERROR: Algo ha salido mal, intentelo de nuevo", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                            }
                        }
                    });

                }
            }
        });

        // Only logs whether MiServicioLoc is listed as running; the result changes nothing else.
        if (isMyServiceRunning(MiServicioLoc.class)) {
            Log.d("Service", "Service ON: ");
        } else {
            Log.d("Service", "Service OFF: ");
        }
    }

    /**
     * Returns true when a running service's class name equals the given class's name. On recent
     * Android versions getRunningServices lists only the caller's own services, which covers this
     * check.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry the system will return.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Compared by fully qualified class name, so only that exact service class matches.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the newest Bloqueo row for the current user and, when its bloqueo flag is true, opens
     * ConfirmacionesActivity with a no-visits notice.
     */
    private void checkBloqueo() {
        // Cargar el ultimo objecto Bloqueo de la DB del usuario actual.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Bloqueo");
        // Rows are matched by the user pointer, and the newest first, so only the latest decision
        // counts.
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.orderByDescending("createdAt");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject parseObject, ParseException e) {
                // When no row exists the callback gets an error, the check short-circuits and
                // nothing opens; a row with bloqueo false also opens nothing.
                if (e == null && parseObject.getBoolean("bloqueo")) {

                    Intent intent = new Intent(MenuActivity.this, ConfirmacionesActivity.class);
                    intent.putExtra("titulo", "Aún no hay visitas registradas");
                    intent.putExtra("msg", "Hemos notificado al control que no se han reportado visitas hasta el momento");
                    intent.putExtra("btn", "Notificado");
                    intent.putExtra("btn2", "Registrar nueva actividad");
                    // FLAG_ACTIVITY_NEW_TASK starts the screen in a new task, apart from this
                    // menu.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Runs once mApiClient connects; registers ActivityRecognizedService to receive recognized
     * activities.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        //Crear un Pending Intent servicio. Podría ser un intent a un IntentService
        Intent intent = new Intent(this, ActivityRecognizedService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each connection reuse one PendingIntent
        // and refresh its extras instead of creating a second one.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        //Habilitar el  request de las actividades.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                mApiClient, 1800000, pendingIntent);

    }

    /**
     * Nothing is done on suspension, and updates are requested again only from onConnected.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * A failed connection is ignored, so no activity updates are requested for this instance.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Keeps the default Back behaviour, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the Usuario row, local copy first and server by id second, then fills the profile,
     * photo and switch, and dismisses the status dialog.
     */
    private class CheckStatus extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on a worker thread but only starts a Parse query; all view work happens in the
         * callbacks.
         */
        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences prefs = getSharedPreferences(PREFS_UNIDAD, MODE_PRIVATE);
            // The id is read here again from preferences, with the intent extra as the
            // fallback, as for the activity field.
            final String UsuarioObjectId = prefs.getString("ObjectId", MI_OBJECT_ID);

            // Unconstrained local lookup, as in the switch listener: any pinned Usuario row
            // counts.
            ParseQuery<ParseObject> q = ParseQuery.getQuery("Usuario");
            q.fromLocalDatastore();
            q.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    // Nothing pinned: the row is fetched by id, shown, and copied into muser for
                    // later offline use.
                    if (object == null) {
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Usuario");
                        query.getInBackground(UsuarioObjectId, new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject object, ParseException e) {
                                if (object != null) {
                                    // ciudad is set here, before the push that uses it can be
                                    // sent.
                                    ciudad = object.getString("Ciudad");
                                    nombre.setText(object.getString("nombre").toUpperCase());
                                    direccion.setText(object.getString("domicilio"));
                                    telefono.setText(object.getString("telfono"));
                                    email.setText(currentUser.getEmail().toString());
                                    // The photo arrives as bytes in a second background call, so
                                    // the profile text appears before the picture.
                                    ParseFile fotoFile = (ParseFile) object.get("foto");
                                    fotoFile.getDataInBackground(new GetDataCallback() {
                                        @Override
                                        public void done(byte[] data, ParseException e) {
                                            if (e == null) {
                                                Log.d("test", "We've got data in data.");
                                                // The whole byte array is decoded and wrapped in
                                                // RoundImage for a round picture.
                                                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                                imageView1 = (ImageView) findViewById(R.id.ivBien2);
                                                roundedImage = new RoundImage(bitmap);
                                                imageView1.setImageDrawable(roundedImage);


                                            } else {
                                                Log.d("test", "Hubo un problema al bajar la informacion.");
                                            }
                                        }
                                    });

                                    // The flag goes up before setChecked and down after the
                                    // buttons are set, so the listener ignores this change.
                                    mostrandoEstado = true;
                                    if (object.getString("Estado").equals("ACTIVO")) {
                                        // The flag keeps the inOut listener, registered in
                                        // onCreate, from writing the state it only shows.
                                        inOut.setChecked(true);
                                        mnuevoCliente.setClickable(true);
                                        mnuevoCliente.setBackgroundResource(R.drawable.boton_selec);
                                        mregistroActividad.setClickable(true);
                                        mregistroActividad.setBackgroundResource(R.drawable.boton_selec_verde);
                                    } else {
                                        inOut.setChecked(false);
                                        mnuevoCliente.setClickable(false);
                                        mnuevoCliente.setBackgroundResource(R.drawable.btn_null);
                                        mregistroActividad.setClickable(false);
                                        mregistroActividad.setBackgroundResource(R.drawable.btn_null);
                                    }
                                    mostrandoEstado = false;
                                    // A new object with no objectId, holding the row's fields, so
                                    // the next local lookup finds a user without the network.
                                    muser = new ParseObject("Usuario");
                                    muser.put("Ciudad", object.getString("Ciudad"));
                                    muser.put("nombre", object.getString("nombre"));
                                    muser.put("domicilio", object.getString("domicilio"));
                                    muser.put("telfono", object.getString("telfono"));
                                    muser.put("Email", currentUser.getEmail().toString());
                                    // The photo file is saved in the background and referenced
                                    // from the copy.
                                    ParseFile mfoto = object.getParseFile("foto");
                                    mfoto.saveInBackground();
                                    muser.put("foto", mfoto);
                                    // Copying Estado lets the next launch set the switch from the
                                    // local copy.
                                    muser.put("Estado", object.getString("Estado"));
                                    muser.pinInBackground();
                                    // Both branches end here after the switch and buttons have
                                    // been set.
                                    mProgressDialog.dismiss();
                                } else {
                                    // Without a user row the dialog is closed all the same, and
                                    // the error is shown.
                                    mProgressDialog.dismiss();
                                    Toast.makeText(MenuActivity.this, "ERROR: Algo ha salido mal, intentelo de nuevo.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        // Pinned copy found: the profile is filled from it and no new muser is
                        // built.
                        ciudad = object.getString("Ciudad");
                        // This branch shows the login username uppercased, not the row's nombre
                        // field.
                        nombre.setText(currentUser.getUsername().toUpperCase());
                        direccion.setText(object.getString("domicilio"));
                        telefono.setText(object.getString("telfono"));
                        email.setText(currentUser.getEmail().toString());
                        ParseFile fotoFile = (ParseFile) object.get("foto");
                        fotoFile.getDataInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] data, ParseException e) {
                                if (e == null) {
                                    Log.d("test", "We've got data in data.");
                                    // Ahora podemos cargar esta información.
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    imageView1 = (ImageView) findViewById(R.id.ivBien2);
                                    roundedImage = new RoundImage(bitmap);
                                    imageView1.setImageDrawable(roundedImage);
                                } else {
                                    Log.d("test", "Hubo un problema al bajar la información.");
                                }
                            }
                        });

                        // Same guarded switch update as the server branch; the dialog closes right
                        // after.
                        mostrandoEstado = true;
                        if (object.getString("Estado").equals("ACTIVO")) {
                            inOut.setChecked(true);
                            mnuevoCliente.setClickable(true);
                            mnuevoCliente.setBackgroundResource(R.drawable.boton_selec);
                            mregistroActividad.setClickable(true);
                            mregistroActividad.setBackgroundResource(R.drawable.boton_selec_verde);
                        } else {
                            inOut.setChecked(false);
                            mnuevoCliente.setClickable(false);
                            mnuevoCliente.setBackgroundResource(R.drawable.btn_null);
                            mregistroActividad.setClickable(false);
                            mregistroActividad.setBackgroundResource(R.drawable.btn_null);
                        }
                        mostrandoEstado = false;
                        mProgressDialog.dismiss();
                    }
                }
            });
            // Returns at once; no onPostExecute is defined, since the callbacks finish the work.
            return null;
        }
    }

    /**
     * Releases the API client tied to this instance.
     */
    @Override
    protected void onDestroy() {
        // The activity-recognition updates go on through their PendingIntent; only the client that
        // requested them is released with this instance.
        mApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Records this class as the last screen in preference file "X" on every pause.
        super.onPause();

        // Almacenar el nombre de la actividad actual en SharedPrerferences
        SharedPreferences sharedPref = getSharedPreferences("X",
                MODE_PRIVATE);
        final SharedPreferences.Editor edt = sharedPref.edit();
        edt.putString("lastActivity", getClass().getName());

        // commit writes to storage synchronously, so the value is stored before onPause returns.
        edt.commit();

    }

    /**
     * Inflates the rutero menu; returning true makes it show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rutero, menu);
        return true;
    }

    /**
     * Route and client items open their screens and consume the event; sync runs and then falls
     * through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Opens RuteroActivity on top of this menu, which stays in place.
        if (id == R.id.action_rutero) {
            startActivity(new Intent(this, RuteroActivity.class));
            return true;
        }

        if (id == R.id.action_clientes) {
            startActivity(new Intent(this, ListaClientes.class));
            return true;
        }

        // Interactive sync: shows the progress dialog, the step toasts and the final alert.
        if (id == R.id.action_sync) {
            sincronizarBasedeDatos(true);
        }

        // Reached by the sync item and any other item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pulls the advisor's clients, today's route and the user row into the local datastore. It
     * uploads the locally stored Gestion records and finally drops yesterday's local data. Each
     * step starts only when the previous one succeeded; any error stops the chain, and in
     * interactive mode closes the dialog with a message.
     */
    private void sincronizarBasedeDatos(Boolean dialogos) {

        // Only interactive runs create a dialog, so the silent run from onCreate never touches
        // mProgressDialog.
        if (dialogos) {
            //Iniciamos el Progress Dialog
            mProgressDialog = new ProgressDialog(MenuActivity.this);
            mProgressDialog.setTitle("Espere por favor...");
            mProgressDialog.setMessage("Sincronizando base de datos local.");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        // Query options.
        final ParseQuery<ParseObject> queryClientes = ParseQuery.getQuery("Clientes");
        // Up to 500 clients whose Asesor equals the username are fetched; any beyond 500 are not
        // pinned.
        queryClientes.whereEqualTo("Asesor", ParseUser.getCurrentUser().getUsername()).setLimit(500).findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    // Pinning is started but not awaited; the next query begins at once.
                    ParseObject.pinAllInBackground(objects);
                    if (dialogos) {
                        Toast.makeText(MenuActivity.this, "Lista de Clientes actualizada", Toast.LENGTH_SHORT).show();
                    }

                    // Dates are compared as text, so this day-month-year pattern has to match what
                    // checkIn_Fecha stores.
                    final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                    final String currentDate = df.format(new Date());

                    ParseQuery<ParseObject> rutero = ParseQuery.getQuery("Rutero");
                    rutero.whereEqualTo("checkIn_Fecha", currentDate);
                    // Today's route entries for the user, pinned for offline use.
                    rutero.whereEqualTo("User", ParseUser.getCurrentUser().getUsername()).findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {
                            if (e == null) {
                                ParseObject.pinAllInBackground(objects);
                                if (dialogos){
                                    Toast.makeText(MenuActivity.this, "Rutero actualizado", Toast.LENGTH_SHORT).show();
                                }

                                final ParseQuery<ParseObject> queryUsuario = ParseQuery.getQuery("Usuario");
                                // Usuario rows are matched by nombre against the login username.
                                queryUsuario.whereEqualTo("nombre", ParseUser.getCurrentUser().getUsername()).findInBackground(new FindCallback<ParseObject>() {
                                    @Override
                                    public void done(List<ParseObject> objects, ParseException e) {
                                        if (e == null) {
                                            ParseObject.pinAllInBackground(objects);

                                            // Traer la gestion guardada en la base local para subirla al servidor.
                                            final ParseQuery<ParseObject> queryGestion = ParseQuery.getQuery("Gestion");
                                            // Every locally stored Gestion row is taken, whatever
                                            // its date or user.
                                            queryGestion.fromLocalDatastore().findInBackground(new FindCallback<ParseObject>() {
                                                @Override
                                                public void done(final List<ParseObject> objects, ParseException e) {
                                                    if (e == null) {
                                                        if (dialogos) {
                                                            Toast.makeText(MenuActivity.this, "Gestion Lista para subir", Toast.LENGTH_SHORT).show();
                                                        }
                                                        // Uploads them in one batch; one failure ends the
                                                        // chain with an error.
                                                        ParseObject.saveAllInBackground(objects, new SaveCallback() {
                                                            @Override
                                                            public void done(ParseException e) {
                                                                if (e == null) {
                                                                    if (dialogos) {
                                                                        Toast.makeText(MenuActivity.this, "Gestion subida al servidor", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                    // Re-reads today's route after the upload, using the
                                                                    // date computed at the start of the chain.
                                                                    ParseQuery<ParseObject> queryRutero = ParseQuery.getQuery("Rutero");
                                                                    queryRutero.whereEqualTo("checkIn_Fecha", currentDate);
                                                                    queryRutero.whereEqualTo("User", ParseUser.getCurrentUser().getUsername()).findInBackground(new FindCallback<ParseObject>() {
                                                                        @Override
                                                                        public void done(List<ParseObject> objects, ParseException e) {
                                                                            if (e == null) {
                                                                                ParseObject.pinAllInBackground(objects);
                                                                                if (dialogos) {
                                                                                    Toast.makeText(MenuActivity.this, "Rutero de hoy sincronizado", Toast.LENGTH_SHORT).show();
                                                                                    // Without errors the sync dialog is closed on this
                                                                                    // last step, and only in interactive mode.
                                                                                    mProgressDialog.dismiss();
                                                                                    showAlertDialog();
                                                                                }

                                                                                // Runs after a full success in both modes, silent or
                                                                                // interactive.
                                                                                eliminargestionAyer();
                                                                            } else {
                                                                                errorSincronizacion(dialogos, e);
                                                                            }

                                                                        }
                                                                    });
                                                                } else {
                                                                    errorSincronizacion(dialogos, e);
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        errorSincronizacion(dialogos, e);
                                                    }
                                                }
                                            });
                                        } else {
                                            errorSincronizacion(dialogos, e);
                                        }
                                    }
                                });
                            } else {
                                errorSincronizacion(dialogos, e);
                            }
                        }
                    });
                } else {
                    errorSincronizacion(dialogos, e);
                }
            }
        });
    }

    /**
     * A failed sync step ends the chain. In interactive mode the sync dialog is closed and the
     * error is shown.
     */
    private void errorSincronizacion(Boolean dialogos, ParseException e) {
        // In silent mode a failure leaves no trace, and the chain stops at the failed step.
        if (dialogos) {
            mProgressDialog.dismiss();
            Toast.makeText(MenuActivity.this, "ERROR: No se pudo sincronizar. " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unpins yesterday's Gestion and route rows from the local datastore.
     */
    private void eliminargestionAyer() {
        final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        Calendar now = Calendar.getInstance();
        // Calendar.add crosses month and year bounds, so on the 1st this gives the last day of the
        // previous month.
        now.add(Calendar.DATE, -1);
        String fechaAyer = df.format(now.getTime());

        // Quitar de la base local la gestion y el rutero de ayer.
        final ParseQuery<ParseObject> queryGestion = ParseQuery.getQuery("Gestion");
        // Only rows dated exactly yesterday match; older days stay pinned.
        queryGestion.fromLocalDatastore();
        queryGestion.whereEqualTo("checkIn_Fecha", fechaAyer);
        queryGestion.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    ParseObject.unpinAllInBackground(objects);
                }
            }
        });

        // Route rows are also filtered by user, while the Gestion query above is not.
        final ParseQuery<ParseObject> queryRutero = ParseQuery.getQuery("Rutero");
        queryRutero.fromLocalDatastore();
        queryRutero.whereEqualTo("checkIn_Fecha", fechaAyer);
        queryRutero.whereEqualTo("User", ParseUser.getCurrentUser().getUsername()).findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    ParseObject.unpinAllInBackground(objects);
                }
            }
        });
    }

    /**
     * Confirms to the user that the local datastore is ready for offline work; OK just closes it.
     */
    private void showAlertDialog() {
        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(MenuActivity.this);

        dialogBuilder.setTitle("Base Local Actualizada");
        dialogBuilder.setMessage("Se ha sincronizado su base local, no necesita de internet para realizar su actividad.");
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        final android.app.AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Counts the advisor's clients, clients new this month and client visits this month, then
     * redraws coverage and the bar chart and saves the counts.
     */
    private void loadChart1() {

        final ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Clientes");
        // The limit of 500 caps mclientes, so with more clients coverage is computed against 500.
        query2.whereEqualTo("Asesor", ParseUser.getCurrentUser().getUsername()).setLimit(500).findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> listClientes, ParseException e) {
                if (e == null) {
                    final Calendar calendar = Calendar.getInstance();
                    // The cutoff is the start of the 1st of this month, at 00:00.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // The start of the current month in local time; both later queries compare
                    // createdAt with it.
                    Date firstDayOfMonth = calendar.getTime();
                    final int mclientes = listClientes.size();
                    // The same query object gets one more filter, so the Asesor match and the 500
                    // limit still apply to the new-client count.
                    query2.whereGreaterThan("createdAt", firstDayOfMonth).findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {
                            if (e == null) {
                                // The query also carries the 500 limit, so the count is at most 500
                                // here.
                                nuevos = objects.size();
                                ParseQuery<ParseObject> query1 = ParseQuery.getQuery("Gestion");
                                // Client-type Gestion rows by this user since month start, capped
                                // at 500.
                                query1.whereEqualTo("User", ParseUser.getCurrentUser().getUsername());
                                query1.whereEqualTo("Tipo", "cliente");
                                query1.whereGreaterThan("createdAt", firstDayOfMonth);
                                query1.setLimit(500).findInBackground(new FindCallback<ParseObject>() {
                                    @Override
                                    public void done(List<ParseObject> objects, ParseException e) {
                                        if (e == null) {
                                            visitas = objects.size();

                                            // Enviar datos a la nube: Dashboard Web
                                            clientes = mclientes;
                                            // Coverage is visits per client as a percentage,
                                            // divided by the expected monthly visits per client.
                                            // For example, 80 visits over 40 clients gives 80 / 40
                                            // * 100 / 4 = 50. More visits than the monthly target
                                            // yields a value above 100, and the second slice then
                                            // goes negative. No clients gives 0.
                                            cobertura = clientes == 0 ? 0f : (visitas / clientes * 100f)/NUMERO_DE_VISITAS_AL_MES_POR_CLIENTE;
                                            // Rounds to a whole number in the default locale: 49.6
                                            // shows as 50%.
                                            String porcentaje = String.format("%.0f", cobertura);
                                            pieChart1.setHoleRadius(40f);
                                            pieChart1.setDrawCenterText(true);
                                            pieChart1.setCenterText(porcentaje + "%");
                                            pieChart1.setCenterTextSizePixels(40f);
                                            pieChart1.setRotationEnabled(true);
                                            pieChart1.animateXY(1500, 1500);


                                            // When coverage goes above 100, the second slice
                                            // becomes negative.
                                            ArrayList<PieEntry> valores1 = new ArrayList<>();
                                            valores1.add(new PieEntry(cobertura, 0));
                                            valores1.add(new PieEntry(100 - cobertura, 1));

                                            PieDataSet pieDataSet1 = new PieDataSet(valores1, "Cobertura");
                                            pieDataSet1.setSliceSpace(3f);
                                            pieDataSet1.setColors(colors);

                                            PieData pieData1 = new PieData(pieDataSet1);
                                            pieData1.setDrawValues(false);

                                            pieChart1.setData(pieData1);
                                            pieChart1.highlightValues(null);
                                            pieChart1.invalidate();

                                            // Bars are rebuilt with the counts just read: index 0
                                            // clients, 1 visits, 2 new.
                                            ArrayList<BarEntry> vals = new ArrayList<>();
                                            ArrayList<String> vals1 = new ArrayList<>();
                                            vals.add(new BarEntry(0, clientes));
                                            vals.add(new BarEntry(1, visitas));
                                            vals.add(new BarEntry(2, nuevos));

                                            vals1.add("Clientes registrados");
                                            vals1.add("Visitas realizadas");
                                            vals1.add("Clientes nuevos");


                                            BarDataSet dataSet = new BarDataSet(vals, "Gestion el Asesor");
                                            dataSet.setColors(colors);

                                            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                                            dataSets.add(dataSet);

                                            BarData data = new BarData(dataSets);
                                            data.setValueTextSize(10f);
                                            hChart.setData(data);
                                            hChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(vals1));
                                            // The legend is hidden, as the axis labels already
                                            // name each bar.
                                            hChart.getLegend().setEnabled(false);
                                            hChart.animateY(2500);

                                            // Saves to the Usuario row matched by nombre; a failed
                                            // lookup skips the save silently.
                                            ParseQuery<ParseObject> query4 = ParseQuery.getQuery("Usuario");
                                            query4.whereEqualTo("nombre", ParseUser.getCurrentUser().getUsername());
                                            query4.getFirstInBackground(new GetCallback<ParseObject>() {
                                                @Override
                                                public void done(ParseObject object, ParseException e) {
                                                    if (e == null) {

                                                        // Counts are stored as text of the float, so 40
                                                        // clients is saved as "40.0".
                                                        object.put("num_clientes", String.valueOf(clientes));
                                                        object.put("visitas", String.valueOf(visitas));
                                                        object.put("nuevos_clientes", String.valueOf(nuevos));
                                                        object.saveInBackground();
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
            }
        });
    }

    /**
     * Computes the share of today's route already visited and redraws the route chart, then saves
     * it to the user row.
     */
    private void loadChart() {

        // Same day-month-year text as the sync, so route and Gestion dates compare as equal
        // strings.
        final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        final String currentDate = df.format(new Date());
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Rutero");
        query.whereEqualTo("User", ParseUser.getCurrentUser().getUsername());
        // Today's route entries for the user; the size is the total, including repeated clients.
        query.whereEqualTo("checkIn_Fecha", currentDate).findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    // Counts every entry, so a client listed twice on the route counts twice in
                    // the total.
                    totalRuta = objects.size();
                    final List<String> clientsR = new ArrayList<>();
                    for (ParseObject cliente : objects) {
                        clientsR.add(cliente.getString("Cliente"));
                    }

                    // Today's client-type Gestion rows by this user; their client names are
                    // matched against the route.
                    ParseQuery<ParseObject> query1 = ParseQuery.getQuery("Gestion");
                    query1.whereEqualTo("User", ParseUser.getCurrentUser().getUsername());
                    query1.whereEqualTo("Tipo", "cliente");
                    query1.whereEqualTo("checkIn_Fecha", currentDate).findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {
                            if (e == null) {
                                List<String> clientsG = new ArrayList<>();
                                for (ParseObject cliente : objects) {
                                    clientsG.add(cliente.getString("Cliente"));
                                }
                                // Clientes del rutero de hoy que ya tienen gestion registrada
                                List<String> intersection = new ArrayList<>(new LinkedHashSet<>(clientsG));
                                // retainAll keeps each visited client that is also on today's
                                // route. A client visited twice today counts once.
                                intersection.retainAll(clientsR);


                                // Because the matches are distinct and each is on the route,
                                // subtotal never exceeds total and rendimiento stays within 0 to
                                // 100.
                                float total = totalRuta;
                                float subtotal = intersection.size();
                                // The share of today's route that already has a client visit
                                // logged, as a percentage. For example, 6 matches out of 8 route
                                // entries gives 6 / 8 * 100 = 75. A day with no route gives 0.
                                rendimiento = total == 0 ? 0f : (subtotal / total) * 100f;
                                // Rounded to a whole number for the centre text; 75.0 shows as
                                // 75%.
                                String porcentaje = String.format("%.0f", rendimiento);
                                pieChart.setHoleRadius(40f);
                                // Hides slice labels so only the centre percentage shows.
                                pieChart.setDrawSliceText(false);
                                pieChart.setDrawCenterText(true);
                                pieChart.setCenterText(porcentaje + "%");
                                pieChart.setCenterTextSizePixels(40f);
                                pieChart.setRotationEnabled(true);
                                pieChart.animateXY(1500, 1500);


                                ArrayList<PieEntry> valores = new ArrayList<>();
                                valores.add(new PieEntry(rendimiento, 0));
                                valores.add(new PieEntry(100 - rendimiento, 1));

                                // Replaces the shared list with the same three colors, read
                                // through ContextCompat.
                                colors = new ArrayList<>();
                                colors.add(ContextCompat.getColor(getBaseContext(), R.color.rojo));
                                colors.add(ContextCompat.getColor(getBaseContext(), R.color.magenta));
                                colors.add(getResources().getColor(R.color.colorPrimary));

                                PieDataSet pieDataSet = new PieDataSet(valores, "Rendimiento");
                                pieDataSet.setSliceSpace(3f);
                                pieDataSet.setColors(colors);

                                PieData pieData = new PieData(pieDataSet);
                                pieData.setDrawValues(false);

                                pieChart.setData(pieData);
                                pieChart.highlightValues(null);
                                pieChart.invalidate();

                                // Finds the Usuario row by nombre and stores rendimiento as text,
                                // for example 75 as "75.0".
                                ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Usuario");
                                query2.whereEqualTo("nombre", ParseUser.getCurrentUser().getUsername());
                                query2.getFirstInBackground(new GetCallback<ParseObject>() {
                                    public void done(ParseObject user, ParseException e) {
                                        if (e == null) {

                                            user.put("rendimiento", String.valueOf(rendimiento));
                                            user.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    // The toast appears once the save finishes, whether
                                                    // or not it returned an error.
                                                    Toast.makeText(MenuActivity.this, "Actualizado", Toast.LENGTH_SHORT).show();
                                                }
                                            });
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
}
