/*
 * Binds a list of Activities to row views and turns presses on a row into changes to the matching
 * "Gestion" record in the Parse local datastore. Each row shows five text values of its Activities
 * item, and the leading characters of the gestion text pick both the row's icon and what a tap
 * does. A long press offers to delete the record. A tap on a "*A" row opens an amount dialog,
 * while "*M", "*O", "*B" and "*L" rows are checked out at once with a fixed label. Every path
 * finds the record by its "tempObjectId" field, using the row's object id, and a confirmed delete
 * or a saved check-out ends by recreating the host Activity so the list is rebuilt.
 */
package ralmetor.pinturasneiraasesor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One instance serves every row, so its fields are shared by all rows and by every dialog they
 * open.
 */
public class ListViewAdapter extends BaseAdapter {

    /**
     * Used to inflate views, build dialogs, show toasts and send the broadcast, and also cast to
     * Activity to call recreate(), so it must be an Activity and not just any Context.
     */
    Context mContext;
    LayoutInflater inflater;
    /**
     * Holds the very list the caller passed in, not a copy. getCount, getItem and getView all read
     * it, so a change the caller makes to that list is seen the next time the ListView asks for
     * rows.
     */
    private List<Activities> activitieslist = null;
    /**
     * A separate list, filled once in the constructor with the same items, so later changes to
     * activitieslist do not reach it.
     */
    private ArrayList<Activities> arraylist;
    protected int count;
    View focusView= null;
    /**
     * These flags are adapter fields, so every row shares them. A check-out sets one when more
     * than one amount box is ticked, after clearing all three. The save callback of the extra
     * record clears it again.
     */
    boolean mixto = false;
    boolean mixto2 = false;
    boolean mixto3 = false;
    /**
     * Read once when the adapter is built. Its username is written into each extra record that a
     * mixed client check-out creates.
     */
    final ParseUser currentUser = ParseUser.getCurrentUser();


    /**
     * The Context must be an Activity, because the dialogs and callbacks cast it to Activity to
     * call recreate().
     */
    public ListViewAdapter(Context context,
                           List<Activities> activitieslist) {
        mContext = context;
        this.activitieslist = activitieslist;
        inflater = LayoutInflater.from(mContext);
        // Only the list itself is new here: it holds the same Activities objects as the caller's
        // list, added in the same order.
        this.arraylist = new ArrayList<Activities>();
        this.arraylist.addAll(activitieslist);

    }

    /**
     * Caches the child views of one row. It is stored as the row's tag, so a recycled row skips
     * the findViewById lookups.
     */
    public class ViewHolder {
        TextView empresa;
        TextView horaIn;
        TextView horaOut;
        TextView gestion;
        TextView objectId;
        ImageView tipo;
    }

    @Override
    public int getCount() {
        // The row count is the live size of the caller's list.
        return activitieslist.size();
    }

    @Override
    public Activities getItem(int position) {
        return activitieslist.get(position);
    }

    /**
     * The id is just the position, so it follows the row's place in the list and not the record it
     * shows.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }



    /**
     * Binds the row at position and attaches both listeners again on every call. Because the new
     * listeners capture this position and this holder, a recycled view always acts on the row it
     * now shows.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A null view means there is no row to reuse, so one is inflated and its lookups are
        // cached in a new holder. Otherwise the holder saved in the tag is used.
        if (view == null) {
            holder = new ViewHolder();

            view = inflater.inflate(R.layout.listview_item, null);

            // Locate the TextViews in listview_item.xml
            holder.empresa = (TextView) view.findViewById(R.id.tvEmpresa);
            holder.horaIn = (TextView) view.findViewById(R.id.tvhoraIn);
            holder.horaOut = (TextView) view.findViewById(R.id.tvHoraout);
            holder.gestion = (TextView) view.findViewById(R.id.tvGestion);
            holder.objectId = (TextView) view.findViewById(R.id.tvObject);
            holder.tipo = (ImageView) view.findViewById(R.id.ivTipo);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Set the results into TextViews
        holder.empresa.setText(activitieslist.get(position).getEmpresa());
        holder.horaIn.setText(activitieslist.get(position).getHoraIn());
        holder.horaOut.setText(activitieslist.get(position).getHoraOut());
        holder.gestion.setText(activitieslist.get(position).getGestion());
        holder.objectId.setText(activitieslist.get(position).getObjectId());
        // The icon is chosen from the gestion text just set. For example, "*M…" gets the cyber
        // marker, and "*O…" and "*B…" both get the office marker. For any other prefix no branch
        // runs, and the ImageView keeps whatever it already shows.
        if (holder.gestion.getText().toString().startsWith("*A")) {
            holder.tipo.setImageResource(R.drawable.cliente_out_marker);
        } else if (holder.gestion.getText().toString().startsWith("*M")) {
            holder.tipo.setImageResource(R.drawable.cyber_out_marker);
        } else if (holder.gestion.getText().toString().startsWith("*L")) {
            holder.tipo.setImageResource(R.drawable.lunch_out_marker);
        } else if (holder.gestion.getText().toString().startsWith("*O")) {
            holder.tipo.setImageResource(R.drawable.oficina_out_marker);
        } else if (holder.gestion.getText().toString().startsWith("*B")) {
            holder.tipo.setImageResource(R.drawable.oficina_out_marker);
        }

        // Listen for ListView Item @ Long Click
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                // The dialog is built fresh on each long press. Only the SI button acts; it runs
                // the lookup and delete asynchronously.
                AlertDialog.Builder d = new AlertDialog.Builder(mContext);
                d.setIcon(R.drawable.trash);
                d.setTitle("Desea eliminar esta actividad?");
                d.setMessage("Presione SI, para eliminar esta actividad, o NO para cancelar");
                d.setPositiveButton("SI",  new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        // As the tap path does, the row's id is looked up in the local datastore
                        // as "tempObjectId".
                        ParseQuery<ParseObject> checkIn = ParseQuery.getQuery("Gestion");
                        checkIn.fromLocalDatastore();
                        // The row's id is matched against the "tempObjectId" field, not against
                        // the Parse objectId, because the record may never have reached the
                        // server.
                        checkIn.whereEqualTo("tempObjectId", activitieslist.get(position).getObjectId().toString());
                        checkIn.getFirstInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject tempObject, ParseException e) {
                                // On a failed lookup nothing is deleted; a toast says so and the
                                // Activity is still recreated, which reloads the list.
                                if (e == null){
                                    // The stop broadcast goes out only once the record has been
                                    // found, and before the delete is queued.
                                    stopControlVisit();
                                    // deleteEventually queues the delete, and Parse sends it when
                                    // a connection is available. A record never synced has no
                                    // objectId for the server to delete, so it is only unpinned.
                                    // The toast and the recreate run at once, without waiting.
                                    if (tempObject.getObjectId() == null) {
                                        tempObject.unpinInBackground();
                                    } else {
                                        tempObject.deleteEventually();
                                    }
                                    Toast.makeText(mContext, "Actividad Eliminada con Exito", Toast.LENGTH_SHORT).show();
                                    ((Activity) mContext).recreate();
                                } else {
                                  Toast.makeText(mContext, "No se pudo eliminar la actividad", Toast.LENGTH_SHORT).show();
                                  ((Activity) mContext).recreate();
                                }

                            }
                        });

                    }
                });
                // Its listener is empty, so pressing NO only closes the dialog, as AlertDialog
                // buttons do by default.
                d.setNegativeButton("NO", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                    }
                });
                AlertDialog alert = d.create();
                alert.show();
                // Returning true consumes the long press, so lifting the finger does not also
                // deliver the click to the listener below.
                return true;

            }
        });

        // Listen for ListView Item @ Click
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The stop broadcast is sent as soon as any row is tapped: before the prefix is
                // checked, before any dialog or lookup, and whether or not a check-out is later
                // saved.
                stopControlVisit();
                // The prefix is read from the holder's TextView. This bind just set it from the
                // item at the captured position, so it matches that item's getGestion().
                if (holder.gestion.getText().toString().startsWith("*A")) {
                    LayoutInflater i = LayoutInflater.from(mContext);
                    // A "*A" row is a client visit. Its check-out needs at least one amount, typed
                    // into three fields with a tick box for each.
                    View promptsView = i.inflate(R.layout.dialogo_gestion, null);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

                    alertDialogBuilder.setView(promptsView);

                    final EditText venta = (EditText) promptsView.findViewById(R.id.etVenta);
                    final EditText cobro = (EditText) promptsView.findViewById(R.id.etCobro);
                    final EditText otro = (EditText) promptsView.findViewById(R.id.etOtro);
                    final CheckBox mventa = (CheckBox)promptsView.findViewById(R.id.cbVenta);
                    final CheckBox mcobro = (CheckBox)promptsView.findViewById(R.id.cbCobro);
                    final CheckBox motro = (CheckBox)promptsView.findViewById(R.id.cbOtro);


                    // Each watcher ticks its box on any edit, including deleting characters, and
                    // never unticks it. A box therefore stays ticked after its field is cleared,
                    // and the user can still untick it by hand.
                    venta.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable s) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {}

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            // Typing "1" into the sale field ticks the sale box at once.
                            mventa.setChecked(true);

                        }
                    });
                    cobro.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable s) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {}

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            mcobro.setChecked(true);

                        }
                    });
                    otro.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable s) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {}

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            motro.setChecked(true);

                        }
                    });

                    // The back key and a touch outside cannot close this dialog. Passing null
                    // still shows the Guardar button, and its click handler is replaced in onShow
                    // below. This is done because AlertDialog's own button handling would close
                    // the dialog even when validation fails.
                    alertDialogBuilder
                            .setCancelable(false)
                            .setPositiveButton("Guardar",null);


                    final AlertDialog alert = alertDialogBuilder.create();
                    // The button handler is set once the dialog is showing, because getButton
                    // returns the button only from that point on.
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // First check: if all three fields are empty, every field gets
                                    // the "required" error and the dialog stays open. For example,
                                    // cobro "", venta "" and otro "" all show the error.
                                    if (TextUtils.isEmpty(cobro.getText().toString()) && TextUtils.isEmpty(venta.getText().toString()) && TextUtils.isEmpty(otro.getText().toString())){
                                        cobro.setError(mContext.getString(R.string.error_field_required));
                                        focusView = cobro;
                                        venta.setError(mContext.getString(R.string.error_field_required));
                                        focusView = venta;
                                        otro.setError(mContext.getString(R.string.error_field_required));
                                        focusView = otro;

                                    } else {

                                        // Second check: a ticked box with an empty field gets the
                                        // error, testing cobro, then venta, then otro, and only
                                        // the first one found is marked. For example, if venta is
                                        // "100" and cobro was typed then cleared (box still
                                        // ticked), cobro gets the error and nothing is saved.
                                        if (mcobro.isChecked() && TextUtils.isEmpty(cobro.getText().toString())) {
                                            cobro.setError(mContext.getString(R.string.error_field_required));
                                            focusView = cobro;
                                        } else if (mventa.isChecked() && TextUtils.isEmpty(venta.getText().toString())) {
                                            venta.setError(mContext.getString(R.string.error_field_required));
                                            focusView = venta;
                                        } else if(motro.isChecked() && TextUtils.isEmpty(otro.getText().toString())) {
                                            otro.setError(mContext.getString(R.string.error_field_required));
                                            focusView = otro;
                                        } else {

                                            // Validation passed, so the record is looked up in the
                                            // local datastore by the row's id, as in the delete
                                            // path.
                                            ParseQuery<ParseObject> checkOut = ParseQuery.getQuery("Gestion");
                                            checkOut.fromLocalDatastore();
                                            checkOut.whereEqualTo("tempObjectId", activitieslist.get(position).getObjectId().toString());
                                            checkOut.getFirstInBackground(new GetCallback<ParseObject>() {
                                                @Override
                                                public void done(final ParseObject tempObject, ParseException e) {
                                                    // If the lookup fails, nothing else happens: the
                                                    // dialog stays open and no message is shown.
                                                    if (e == null) {


                                                        // Both strings come from the current clock in the
                                                        // default time zone. The date is day, month and
                                                        // four-digit year joined by hyphens; the time is
                                                        // 24-hour, so five past two in the afternoon becomes
                                                        // "14:05".
                                                        SimpleDateFormat mdformat = new SimpleDateFormat("dd-MM-yyyy");
                                                        SimpleDateFormat sdformat = new SimpleDateFormat("HH:mm");
                                                        final String currentDate = mdformat.format(new Date());
                                                        final String currentTime = sdformat.format(new Date());

                                                        // The check-out date and time are only set on the
                                                        // object here; nothing is stored until the pin
                                                        // below.
                                                        tempObject.put("checkOut_Fecha", currentDate);
                                                        tempObject.put("hora_checkOut", currentTime);
                                                        // Flags left set by an earlier save attempt whose
                                                        // pin failed are cleared first.
                                                        mixto = false;
                                                        mixto2 = false;
                                                        mixto3 = false;
                                                        // With one box ticked, exactly one of these three
                                                        // writes a label and an amount. Sale and collection
                                                        // amounts get a "$" in front ("250" becomes "$250"),
                                                        // and the other amount is stored as typed. With no
                                                        // box ticked, only the check-out date and time are
                                                        // written.
                                                        if (mventa.isChecked()) {
                                                            tempObject.put("Gestion", "Venta");
                                                            tempObject.put("Monto_Desc", "$" + venta.getText().toString());
                                                        }
                                                        if (mcobro.isChecked()) {
                                                            tempObject.put("Gestion", "Cobro");
                                                            tempObject.put("Monto_Desc", "$" + cobro.getText().toString());
                                                        }
                                                        if (motro.isChecked()) {
                                                            tempObject.put("Gestion", "Otro");
                                                            tempObject.put("Monto_Desc", otro.getText().toString());
                                                        }
                                                        // With two or more boxes ticked, the single-box
                                                        // writes above have already run, and one of these
                                                        // four blocks sets the final label and amount. Sale
                                                        // with collection keeps "Venta" and sets mixto. Sale
                                                        // with other keeps "Venta" and sets mixto2.
                                                        // Collection with other keeps "Cobro" and also sets
                                                        // mixto2. All three keep "Cobro" and set mixto3.
                                                        if (mventa.isChecked() && mcobro.isChecked() && motro.isChecked() == false) {
                                                            mixto = true;
                                                            tempObject.put("Gestion", "Venta");
                                                            tempObject.put("Monto_Desc", "$" + venta.getText().toString());
                                                        }
                                                        if (mventa.isChecked() && motro.isChecked() && mcobro.isChecked() == false) {
                                                            mixto2 = true;
                                                            tempObject.put("Gestion", "Venta");
                                                            tempObject.put("Monto_Desc", "$" + venta.getText().toString());
                                                        }
                                                        if (mcobro.isChecked() && motro.isChecked() && mventa.isChecked() == false) {
                                                            mixto2 = true;
                                                            tempObject.put("Gestion", "Cobro");
                                                            tempObject.put("Monto_Desc", "$" + cobro.getText().toString());
                                                        }
                                                        if (mcobro.isChecked() && mventa.isChecked() && motro.isChecked()) {
                                                            mixto3 = true;
                                                            tempObject.put("Gestion", "Cobro");
                                                            tempObject.put("Monto_Desc", "$" + cobro.getText().toString());
                                                        }

                                                        // Pinning writes the changed record to the local
                                                        // datastore. The extra records for a mixed check-out
                                                        // are only made after this pin succeeds.
                                                        tempObject.pinInBackground(new SaveCallback() {
                                                            public void done(ParseException e) {
                                                                if (e == null) {
                                                                    // On success the dialog is closed, a toast is shown
                                                                    // and recreate() is requested. The extra records are
                                                                    // then built in this same callback, after recreate()
                                                                    // has already been asked for. If the pin fails, the
                                                                    // dialog stays open and no message is shown.
                                                                    alert.dismiss();
                                                                    Toast.makeText(mContext, "Actividad Registrada con Exito: Salida Cliente", Toast.LENGTH_SHORT).show();
                                                                    ((Activity) mContext).recreate();
                                                                    // Sale with collection: the main record holds the
                                                                    // sale, and a new record holds the collection
                                                                    // amount. It copies the coordinates, check-in time
                                                                    // and client from the main record, but its check-in
                                                                    // date is today's date.
                                                                    if (mixto) {
                                                                        final ParseObject gcobro = new ParseObject("Gestion");
                                                                        gcobro.put("User", currentUser.getUsername());
                                                                        gcobro.put("Coord_Actividad", tempObject.get("Coord_Actividad"));
                                                                        gcobro.put("checkIn_Fecha", currentDate);
                                                                        gcobro.put("hora_checkIn", tempObject.get("hora_checkIn"));
                                                                        gcobro.put("Tipo", "cliente");
                                                                        gcobro.put("Gestion", "Cobro");
                                                                        gcobro.put("Monto_Desc", "$" + cobro.getText().toString());
                                                                        gcobro.put("Cliente", tempObject.get("Cliente"));
                                                                        gcobro.put("hora_checkOut", currentTime);
                                                                        gcobro.put("checkOut_Fecha", currentDate);
                                                                        // The flag is cleared whether this pin succeeds or
                                                                        // fails.
                                                                        gcobro.pinInBackground(new SaveCallback() {
                                                                            @Override
                                                                            public void done(ParseException e) {
                                                                                if (e == null) {
                                                                                    mixto = false;
                                                                                } else {
                                                                                    mixto = false;
                                                                                }

                                                                            }
                                                                        });
                                                                    }
                                                                    // Sale or collection together with other: the main
                                                                    // record keeps the money amount, and a new record
                                                                    // holds the other text without a "$" in front.
                                                                    if (mixto2) {
                                                                        final ParseObject gotro = new ParseObject("Gestion");
                                                                        gotro.put("User", currentUser.getUsername());
                                                                        gotro.put("Coord_Actividad", tempObject.get("Coord_Actividad"));
                                                                        gotro.put("checkIn_Fecha", currentDate);
                                                                        gotro.put("hora_checkIn", tempObject.get("hora_checkIn"));
                                                                        gotro.put("Tipo", "cliente");
                                                                        gotro.put("Gestion", "Otro");
                                                                        gotro.put("Monto_Desc", otro.getText().toString());
                                                                        gotro.put("Cliente", tempObject.get("Cliente"));
                                                                        gotro.put("hora_checkOut", currentTime);
                                                                        gotro.put("checkOut_Fecha", currentDate);
                                                                        gotro.pinInBackground(new SaveCallback() {
                                                                            @Override
                                                                            public void done(ParseException e) {
                                                                                if (e == null) {
                                                                                    mixto2 = false;
                                                                                } else {
                                                                                    mixto2 = false;
                                                                                }

                                                                            }
                                                                        });
                                                                    }
                                                                    // All three boxes ticked: the main record holds the
                                                                    // collection, and two more records are made in a
                                                                    // chain. The "Otro" record is pinned first.
                                                                    if (mixto3) {
                                                                        final ParseObject gotro = new ParseObject("Gestion");
                                                                        gotro.put("User", currentUser.getUsername());
                                                                        gotro.put("Coord_Actividad", tempObject.get("Coord_Actividad"));
                                                                        gotro.put("checkIn_Fecha", currentDate);
                                                                        gotro.put("hora_checkIn", tempObject.get("hora_checkIn"));
                                                                        gotro.put("Tipo", "cliente");
                                                                        gotro.put("Gestion", "Otro");
                                                                        gotro.put("Monto_Desc", otro.getText().toString());
                                                                        gotro.put("Cliente", tempObject.get("Cliente"));
                                                                        gotro.put("hora_checkOut", currentTime);
                                                                        gotro.put("checkOut_Fecha", currentDate);
                                                                        gotro.pinInBackground(new SaveCallback() {
                                                                            @Override
                                                                            public void done(ParseException e) {
                                                                                if (e == null) {
                                                                                   // The "Venta" record is built only after the "Otro"
                                                                                   // record pins without error. If that pin fails, no
                                                                                   // sale record is made, and mixto3 stays set until
                                                                                   // the next check-out clears it.
                                                                                   final ParseObject gventa = new ParseObject("Gestion");
                                                                                    gventa.put("User", currentUser.getUsername());
                                                                                    gventa.put("Coord_Actividad", tempObject.get("Coord_Actividad"));
                                                                                    gventa.put("checkIn_Fecha", currentDate);
                                                                                    gventa.put("hora_checkIn", tempObject.get("hora_checkIn"));
                                                                                    gventa.put("Tipo", "cliente");
                                                                                    gventa.put("Gestion", "Venta");
                                                                                    gventa.put("Monto_Desc", "$" + venta.getText().toString());
                                                                                    gventa.put("Cliente", tempObject.get("Cliente"));
                                                                                    gventa.put("hora_checkOut", currentTime);
                                                                                    gventa.put("checkOut_Fecha", currentDate);
                                                                                    gventa.pinInBackground(new SaveCallback() {
                                                                                        @Override
                                                                                        public void done(ParseException e) {
                                                                                            if (e == null) {
                                                                                                mixto3 = false;
                                                                                            } else {
                                                                                                mixto3 = false;
                                                                                            }

                                                                                        }
                                                                                    });

                                                                                }

                                                                            }
                                                                        });
                                                                    }

                                                                }
                                                            }

                                                        });

                                                    }
                                                }
                                            });


                                        }


                                    }
                                }
                            });
                        }
                    });


                    // Show the popup
                    alert.show();
                }
                else if (holder.gestion.getText().toString().startsWith("*M")) {
                    // A "*M" row opens no dialog: the record is checked out at once with the label
                    // "Mensajeria" and an empty amount.
                    ParseQuery<ParseObject> checkOutM = ParseQuery.getQuery("Gestion");
                    checkOutM.fromLocalDatastore();
                    checkOutM.whereEqualTo("tempObjectId", activitieslist.get(position).getObjectId());
                    checkOutM.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(final ParseObject tempObject, ParseException e) {
                            // If no record matches, the tap does nothing visible and the Activity
                            // is not recreated.
                            if (e == null) {

                                SimpleDateFormat mdformat = new SimpleDateFormat("dd-MM-yyyy");
                                SimpleDateFormat sdformat = new SimpleDateFormat("HH:mm");
                                final String currentDate = mdformat.format(new Date());
                                final String currentTime = sdformat.format(new Date());

                                tempObject.put("checkOut_Fecha", currentDate);
                                tempObject.put("hora_checkOut", currentTime);
                                tempObject.put("Gestion", "Mensajeria");
                                tempObject.put("Monto_Desc", "");
                                // The callback does not check e, so the success toast and
                                // recreate() follow a failed pin as well as a successful one.
                                tempObject.pinInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        Toast.makeText(mContext, "Actividad registrada con Exito: Salida Mensajeria", Toast.LENGTH_SHORT).show();
                                        ((Activity) mContext).recreate();
                                    }
                                });

                            }

                        }
                    });

                }
                else if (holder.gestion.getText().toString().startsWith("*O")) {
                    // A "*O" row is checked out at once with the office label and an empty amount,
                    // in the same way as the "*M" path.
                    ParseQuery<ParseObject> checkOutO = ParseQuery.getQuery("Gestion");
                    checkOutO.fromLocalDatastore();
                    checkOutO.whereEqualTo("tempObjectId", activitieslist.get(position).getObjectId());
                    checkOutO.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(final ParseObject tempObject, ParseException e) {
                            if (e == null) {

                                SimpleDateFormat mdformat = new SimpleDateFormat("dd-MM-yyyy");
                                SimpleDateFormat sdformat = new SimpleDateFormat("HH:mm");
                                final String currentDate = mdformat.format(new Date());
                                final String currentTime = sdformat.format(new Date());

                                tempObject.put("checkOut_Fecha", currentDate);
                                tempObject.put("hora_checkOut", currentTime);
                                // This label is stored exactly as written into the record's
                                // "Gestion" field.
                                tempObject.put("Gestion", "Oficina PINTURAS NEIRA");
                                tempObject.put("Monto_Desc", "");
                                // As in the other one-step check-outs, the toast and recreate()
                                // run whatever the pin result.
                                tempObject.pinInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        Toast.makeText(mContext, "Actividad registrada con Exito: Salida Oficina", Toast.LENGTH_SHORT).show();
                                        ((Activity) mContext).recreate();
                                    }
                                });

                            }

                        }
                    });

                }
                else if (holder.gestion.getText().toString().startsWith("*B")) {
                    // A "*B" row is checked out at once with the label "BANCO". It shares the
                    // office icon and shows the same toast text as the "*O" path.
                    ParseQuery<ParseObject> checkOutB = ParseQuery.getQuery("Gestion");
                    checkOutB.fromLocalDatastore();
                    checkOutB.whereEqualTo("tempObjectId", activitieslist.get(position).getObjectId());
                    checkOutB.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(final ParseObject tempObject, ParseException e) {
                            if (e == null) {

                                SimpleDateFormat mdformat = new SimpleDateFormat("dd-MM-yyyy");
                                SimpleDateFormat sdformat = new SimpleDateFormat("HH:mm");
                                final String currentDate = mdformat.format(new Date());
                                final String currentTime = sdformat.format(new Date());

                                tempObject.put("checkOut_Fecha", currentDate);
                                tempObject.put("hora_checkOut", currentTime);
                                tempObject.put("Gestion", "BANCO");
                                tempObject.put("Monto_Desc", "");
                                // The pin result is not checked here either, so the toast and
                                // recreate() follow a failed pin too.
                                tempObject.pinInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        Toast.makeText(mContext, "Actividad registrada con Exito: Salida Oficina", Toast.LENGTH_SHORT).show();
                                        ((Activity) mContext).recreate();
                                    }
                                });

                            }

                        }
                    });

                }
                else if (holder.gestion.getText().toString().startsWith("*L")) {
                    // A "*L" row is checked out at once with the label "Lunch" and an empty
                    // amount. If the lookup fails, nothing happens.
                    ParseQuery<ParseObject> checkOutL = ParseQuery.getQuery("Gestion");
                    checkOutL.fromLocalDatastore();
                    checkOutL.whereEqualTo("tempObjectId", activitieslist.get(position).getObjectId());
                    checkOutL.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(final ParseObject tempObject, ParseException e) {
                            if (e == null) {

                                SimpleDateFormat mdformat = new SimpleDateFormat("dd-MM-yyyy");
                                SimpleDateFormat sdformat = new SimpleDateFormat("HH:mm");
                                final String currentDate = mdformat.format(new Date());
                                final String currentTime = sdformat.format(new Date());

                                tempObject.put("checkOut_Fecha", currentDate);
                                tempObject.put("hora_checkOut", currentTime);
                                tempObject.put("Gestion", "Lunch");
                                tempObject.put("Monto_Desc", "");
                                // The toast and recreate() again run whatever the pin result.
                                tempObject.pinInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        Toast.makeText(mContext, "Actividad registrada con Exito: Salida Almuerzo", Toast.LENGTH_SHORT).show();
                                        ((Activity) mContext).recreate();
                                    }
                                });

                            }

                        }
                    });

                }


            }
        });
        // If no prefix matches, a tap on the row only sends the stop broadcast.
        return view;
    }

    /**
     * Sends an explicit broadcast to ControlVisitasReciever with "Controlar" set to "NO". Any row
     * tap calls it, and so does a delete once the record has been found.
     */
    public void stopControlVisit() {

        // The Intent names the receiver class, so the broadcast is delivered only to that receiver
        // in this app.
        Intent intent = new Intent(mContext, ControlVisitasReciever.class);
        intent.putExtra("Controlar","NO");
        mContext.sendBroadcast(intent);
    }

}
