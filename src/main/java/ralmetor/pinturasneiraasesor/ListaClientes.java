/*
 * Lists the adviser's clients for the zone stored under "Zona" in the MiUnidad preferences,
 * querying the Clientes class in the Parse local datastore. Three AsyncTasks fill the list:
 * RemoteDataTask on start, SearchDataTask on every change of the search text, and LoadMoreDataTask
 * when the list is scrolled to its last row. Each task builds a new list off the main thread, then
 * wraps it in a fresh ListViewAdapter2 and sets that adapter on the ListView. The tasks share the
 * fields limit, clientespopulationlist, ob and listview. The scroll listener that starts
 * LoadMoreDataTask is attached only after the first load or a search has finished.
 */
package ralmetor.pinturasneiraasesor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ListaClientes extends Activity {

    ProgressDialog mProgressDialog;
    ListViewAdapter2 adapter;
    private List<ClientesPopulation> clientespopulationlist = null;
    EditText search;
    ListView listview;
    List<ParseObject> ob;
    String zonas;
    /**
     * Row cap shared by every query. LoadMoreDataTask raises it by 20 each time, and later
     * searches keep the raised value.
     */
    private int limit = 20;

    public static final String PREFS_UNIDAD = "MiUnidad";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_clientes);
        search = (EditText) findViewById(R.id.etSearch);
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each keystroke starts its own search task. Nothing cancels an earlier one, so
                // results appear in whatever order the tasks finish.
                String text = s.toString();
                new SearchDataTask().execute(text);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        SharedPreferences settings = getSharedPreferences(PREFS_UNIDAD, MODE_PRIVATE);
        // Zona is written by the login screen from the adviser's city, and every query below
        // filters on it.
        zonas= settings.getString("Zona", "");

        new RemoteDataTask().execute();
    }

    @Override
    protected void onRestart() {
        // recreate builds the activity again, so onCreate runs again and the list reloads from the
        // start. A new instance starts with limit back at 20.
        recreate(); // recargar la lista y sus valores
        super.onRestart();
    }

    /**
     * The first load: up to limit clients in this zone for the current user, with no name filter,
     * shown behind a progress dialog.
     */
    private class RemoteDataTask extends AsyncTask<Void, Void, Void> {


        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(ListaClientes.this);
            mProgressDialog.setTitle("Espere por favor");
            mProgressDialog.setMessage("Cargando...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();

        }

        protected Void doInBackground(Void... params) {
            // A new list is built instead of clearing the old one, because the current adapter may
            // still be reading the old list while this runs off the main thread.
            clientespopulationlist = new ArrayList<ClientesPopulation>();

            try {
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
                        "Clientes");

                query.fromLocalDatastore();
                query.whereEqualTo("Zona", zonas);
                // Only rows whose Asesor equals the current Parse user's username are kept.
                query.whereEqualTo("Asesor",ParseUser.getCurrentUser().getUsername());

                query.setLimit(limit);
                ob = query.find();

                for (ParseObject cliente_obj : ob) {
                    ClientesPopulation cliente = new ClientesPopulation();
                    cliente.setNombre((String) cliente_obj.get("Nombre"));
                    cliente.setDireccion((String) cliente_obj.get("Direccion"));
                    cliente.setTelefono((String) cliente_obj.get("Telefono"));
                    cliente.setUbicacion(cliente_obj.getParseGeoPoint("Ubicacion"));
                    cliente.setCodigoRojo(cliente_obj.getBoolean("CodigoRojo"));
                    cliente.setObjectid(cliente_obj.getObjectId());
                    clientespopulationlist.add(cliente);
                }
            } catch (ParseException e) {
                // A failed query only logs the error. The new list keeps whatever rows were added
                // before the failure, and the adapter shows those.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            listview = (ListView) findViewById(R.id.listview);
            adapter = new ListViewAdapter2(ListaClientes.this,
                    clientespopulationlist);
            listview.setAdapter(adapter);
            mProgressDialog.dismiss();

            listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView scrollbar, int scrollState) {
                    // With threshold 1, loading more starts once the last row is visible and
                    // scrolling has stopped. For example, with 20 rows getLastVisiblePosition must
                    // reach 19.
                    int threshold = 1;
                    int count = listview.getCount();
                    if (scrollState == SCROLL_STATE_IDLE){
                        if (listview.getLastVisiblePosition() >= count - threshold){
                            new LoadMoreDataTask().execute();
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int first,
                                     int visible, int total) {

                }
            });

        }
    }

    /**
     * Runs the whole query again with a limit 20 higher (20, 40, 60, ...) and the current name
     * filter, and replaces the list. It does not fetch just the next page.
     */
    private class LoadMoreDataTask extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(ListaClientes.this);
            mProgressDialog.setTitle("Espere por favor");
            mProgressDialog.setMessage("Cargando mas clientes...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        protected Void doInBackground(Void... params) {

            clientespopulationlist = new ArrayList<ClientesPopulation>();

            try {
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
                        "Clientes");

                query.fromLocalDatastore();
                query.whereEqualTo("Zona", zonas);
                // Unlike the first load and the search, this query orders by createdAt ascending.
                query.orderByAscending("createdAt");
                query.whereEqualTo("Asesor",ParseUser.getCurrentUser().getUsername());
                // The name typed in the search box still applies, as in SearchDataTask.
                query.whereContains("Nombre", search.getText().toString().toUpperCase());

                // The raised limit stays in the field, so the next search and the next load-more
                // both start from it. For example, the first load-more sets it to 40 and a search
                // typed afterwards returns up to 40 rows.
                limit = limit + 20;
                query.setLimit(limit);
                ob = query.find();

                for (ParseObject cliente_obj : ob) {
                    ClientesPopulation cliente = new ClientesPopulation();
                    cliente.setNombre((String) cliente_obj.get("Nombre"));
                    cliente.setDireccion((String) cliente_obj.get("Direccion"));
                    cliente.setTelefono((String) cliente_obj.get("Telefono"));
                    cliente.setUbicacion(cliente_obj.getParseGeoPoint("Ubicacion"));
                    cliente.setCodigoRojo(cliente_obj.getBoolean("CodigoRojo"));
                    clientespopulationlist.add(cliente);
                }

            } catch (ParseException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The last visible position is saved before the adapter is swapped and restored
            // afterwards, so the list does not jump back to the top. For example, if row 19 was
            // the last one visible, row 19 is placed at the top.
            int currentPosition = listview.getLastVisiblePosition();
            adapter = new ListViewAdapter2(ListaClientes.this,
                    clientespopulationlist);
            listview.setAdapter(adapter);

            listview.setSelectionFromTop(currentPosition, 0);


            mProgressDialog.dismiss();

        }
    }

    /**
     * Filters by name within the current limit and replaces the shown list with the matches.
     */
    private class SearchDataTask extends AsyncTask<String, Void, Void> {
        /**
         * Each search fills its own list, so a task that finishes never shows the list that the
         * next search is still filling off the main thread.
         */
        List<ClientesPopulation> resultados;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(String... params) {

            String query = params[0];
            resultados = new ArrayList<ClientesPopulation>();

            try {
                ParseQuery<ParseObject> query2 = new ParseQuery<ParseObject>(
                        "Clientes");

                query2.fromLocalDatastore();
                query2.whereEqualTo("Zona", zonas);
                query2.whereEqualTo("Asesor",ParseUser.getCurrentUser().getUsername());
                // The text is upper-cased before the contains match. For example, typing "per"
                // looks for "PER" inside Nombre, as in "PEREZ".
                query2.whereContains("Nombre", query.toUpperCase());
                query2.setLimit(limit);
                ob = query2.find();

                for (ParseObject cliente_obj : ob) {
                    ClientesPopulation cliente = new ClientesPopulation();
                    cliente.setNombre((String) cliente_obj.get("Nombre"));
                    cliente.setDireccion((String) cliente_obj.get("Direccion"));
                    cliente.setTelefono((String) cliente_obj.get("Telefono"));
                    cliente.setUbicacion(cliente_obj.getParseGeoPoint("Ubicacion"));
                    cliente.setCodigoRojo(cliente_obj.getBoolean("CodigoRojo"));
                    cliente.setObjectid(cliente_obj.getObjectId());
                    resultados.add(cliente);
                }
            } catch (ParseException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // The shared field takes the new list only here, on the main thread, so it matches the
            // adapter set next.
            clientespopulationlist = resultados;
            listview = (ListView) findViewById(R.id.listview);
            adapter = new ListViewAdapter2(ListaClientes.this,
                    clientespopulationlist);
            listview.setAdapter(adapter);

            // The same idle-at-last-row trigger as after the first load, so a filtered list can
            // also grow by 20.
            listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView scrollbar, int scrollState) {
                    int threshold = 1;
                    int count = listview.getCount();
                    if (scrollState == SCROLL_STATE_IDLE){
                        if (listview.getLastVisiblePosition() >= count - threshold){
                            new LoadMoreDataTask().execute();
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int first,
                                     int visible, int total) {

                }
            });
        }
    }
}
