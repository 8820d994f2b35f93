/*
 * Lists the logged-in advisor's open Gestion records from the local datastore only, so the list
 * works offline and shows only records pinned on this device. A background query filters by
 * username and the "Sin definir" check-out marker, oldest first. Its callback maps each record to
 * an Activities row for ListViewAdapter. Back always goes to RegistroActivity rather than to the
 * previous screen.
 */
package ralmetor.pinturasneiraasesor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The advisor's open activities (hora_checkOut "Sin definir") from the local datastore. A tap on
 * a row closes it and a long press deletes it (ListViewAdapter); both recreate this screen.
 */
public class OpenActivity extends Activity {

    ListView listview;
    ListViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open);
        listview = (ListView) findViewById(R.id.listview);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Gestion");
        query.fromLocalDatastore();
        // Requires a logged-in user: with none, getCurrentUser() returns null and this line
        // throws.
        query.whereEqualTo("User", ParseUser.getCurrentUser().getUsername());
        query.whereEqualTo("hora_checkOut", "Sin definir");
        query.orderByAscending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // On a query error the list stays empty, but the adapter is still set, so the
                // screen shows no rows.
                List<Activities> activitieslist = new ArrayList<Activities>();
                if (e == null) {
                    for (ParseObject gestion : objects) {
                        Activities activity = new Activities();
                        activity.setEmpresa(gestion.getString("Cliente"));
                        activity.setHoraIn(gestion.getString("hora_checkIn"));
                        activity.setHoraOut(gestion.getString("hora_checkOut"));
                        activity.setGestion(gestion.getString("Gestion"));
                        // The row keeps the record's tempObjectId, not its Parse objectId, because
                        // the adapter looks records up by that key when closing or deleting them.
                        activity.setObjectId(gestion.getString("tempObjectId"));
                        activitieslist.add(activity);
                    }
                }
                adapter = new ListViewAdapter(OpenActivity.this, activitieslist);
                listview.setAdapter(adapter);
            }
        });
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, RegistroActivity.class));
        finish();
    }
}
