/*
 * Plain holder for one client's fields, filled through its setters and read through its getters.
 * It does no checking, so a field left unset stays null, or false for codigoRojo.
 */
package ralmetor.pinturasneiraasesor;

import com.parse.ParseGeoPoint;

/**
 * One client row of the client lists.
 */
public class ClientesPopulation {

    private String nombre;
    private String direccion;
    private String telefono;
    /**
     * contacto and objectid have setters but no getters in this class, so their values can be read
     * only from inside it.
     */
    private String contacto;
    private ParseGeoPoint ubicacion;
    /**
     * Read back through getCodigoRojo; it stays false until setCodigoRojo(true) is called.
     */
    private boolean codigoRojo;
    private String objectid;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public void setContacto(String contacto) {
        this.contacto = contacto;
    }

    public ParseGeoPoint getUbicacion() {
        return ubicacion;
    }

    public void setUbicacion(ParseGeoPoint ubicacion) {
        this.ubicacion = ubicacion;
    }

    public boolean getCodigoRojo() {
        return codigoRojo;
    }

    public void setCodigoRojo(boolean codigoRojo) {
        this.codigoRojo = codigoRojo;
    }

    public void setObjectid(String objectid) {
        this.objectid = objectid;
    }
}
