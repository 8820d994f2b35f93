/*
 * Shows one client from the string extras "nombre", "direccion" and "telefono" and the LatLng
 * extra "ubicacion", and places a marker for it on the map fragment. onCreate stores the name and
 * the position in fields before asking for the map, because onMapReady runs later and reads them
 * from there.
 */
package ralmetor.pinturasneiraasesor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * One client of the client list: its name, address and phone, and a marker at its position.
 */
public class SingleItemView extends Activity implements OnMapReadyCallback {

    String nombre;
    LatLng ubicacion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_item_view);

        nombre = getIntent().getStringExtra("nombre");
        ubicacion = getIntent().getParcelableExtra("ubicacion");

        ((TextView) findViewById(R.id.nombre)).setText(nombre);
        ((TextView) findViewById(R.id.direccion)).setText(getIntent().getStringExtra("direccion"));
        ((TextView) findViewById(R.id.telefono)).setText(getIntent().getStringExtra("telefono"));

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.gmap);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The marker is fixed in place and carries the client's name as its title, which shows
        // when the marker is tapped.
        googleMap.addMarker(new MarkerOptions()
                .position(ubicacion)
                .title(nombre)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.cliente))
                .draggable(false));
        // animateCamera moves from the map's starting view to the client at zoom 15, roughly
        // street level.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ubicacion, 15.0f));
    }
}
