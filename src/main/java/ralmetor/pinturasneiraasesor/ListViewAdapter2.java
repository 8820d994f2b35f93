/*
 * Binds a list of clients to rows of listview_item2, showing each one's name, address, phone,
 * coordinates and a red or normal status icon. getView reuses row views through a ViewHolder kept
 * in the view tag. Each row's click opens SingleItemView with that client's data. The adapter
 * reads the list it was given by reference, so callers show new data by building a new adapter, as
 * ListaClientes does.
 */
package ralmetor.pinturasneiraasesor;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class ListViewAdapter2 extends BaseAdapter {
    // Declare Variables

    Context mContext;
    LayoutInflater inflater;
    /**
     * getCount, getItem and getView read this field, which is the caller's list itself, so the row
     * count and contents follow that list.
     */
    private List<ClientesPopulation> clientespopulationlist = null;
    private ArrayList<ClientesPopulation> arraylist;

    public ListViewAdapter2(Context context, List<ClientesPopulation> clientespopulationlist) { // recibe un contexto y una lista de clientes
        mContext = context;
        this.clientespopulationlist = clientespopulationlist;
        inflater = LayoutInflater.from(mContext);
        this.arraylist = new ArrayList<ClientesPopulation>();
        this.arraylist.addAll(clientespopulationlist);
    }

    /**
     * Caches a row's child views so that a recycled row skips the findViewById lookups.
     */
    public class ViewHolder {

        TextView nombre;
        TextView direccion;
        TextView telefono;
        TextView ubicacion;
        ImageView estado;
    }

    @Override
    public int getCount() {
        return clientespopulationlist.size();
    }

    @Override
    public ClientesPopulation getItem(int position) {
        return clientespopulationlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it does not identify which client is in the row.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // A null view means there is no row to recycle, so one is inflated and its holder is
        // stored in the tag. Otherwise the holder saved by that earlier inflation is read back.
        if (view == null) {
            holder = new ViewHolder();

            view = inflater.inflate(R.layout.listview_item2, null);
            // Locate the TextViews in listview_item2.xml
            holder.nombre = (TextView) view.findViewById(R.id.nombre);
            holder.direccion = (TextView) view.findViewById(R.id.direccion);
            holder.telefono = (TextView) view.findViewById(R.id.telefono);
            holder.ubicacion = (TextView) view.findViewById(R.id.ubicacion);
            holder.estado = (ImageView) view.findViewById(R.id.ivEstado);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Set the results into TextViews
        holder.nombre.setText(clientespopulationlist.get(position).getNombre());
        holder.direccion.setText(clientespopulationlist.get(position).getDireccion());
        holder.telefono.setText(clientespopulationlist.get(position).getTelefono());
        // Shows the location as latitude, comma, longitude. For example, a point at -12.05 and
        // -77.04 reads "-12.05, -77.04".
        holder.ubicacion.setText(String.valueOf(clientespopulationlist.get(position).getUbicacion().getLatitude()+", "+String.valueOf(clientespopulationlist.get(position).getUbicacion().getLongitude())));
        // Each row must get one icon or the other here, because a recycled view may still show the
        // red icon from the client it showed before.
        if (clientespopulationlist.get(position).getCodigoRojo()==true) {
            holder.estado.setImageResource(R.drawable.cliente_red);
        }
        else {
            holder.estado.setImageResource(R.drawable.cliente);
        }

        // Listen for ListView Item Click
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LatLng latlng = new LatLng(clientespopulationlist.get(position).getUbicacion().getLatitude(),clientespopulationlist.get(position).getUbicacion().getLongitude());
                Intent intent = new Intent(mContext, SingleItemView.class);
                // Pass all client data
                intent.putExtra("nombre",(clientespopulationlist.get(position).getNombre()));
                intent.putExtra("direccion", (clientespopulationlist.get(position).getDireccion()));
                intent.putExtra("telefono", (clientespopulationlist.get(position).getTelefono()));
                // The coordinates go as a LatLng extra under "ubicacion", next to the name,
                // address and phone strings that SingleItemView receives.
                intent.putExtra("ubicacion", latlng);
                // Start SingleItemView Class
                mContext.startActivity(intent);
            }
        });
        return view;
    }


}
