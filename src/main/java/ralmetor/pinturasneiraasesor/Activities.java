package ralmetor.pinturasneiraasesor;

/**
 * One row of the open-activities list. objectId holds the record's tempObjectId, the key the
 * list's close and delete paths look up in the local datastore.
 */
public class Activities {

    private String empresa;
    private String horaIn;
    private String horaOut;
    private String gestion;
    private String objectId;

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public String getHoraIn() {
        return horaIn;
    }

    public void setHoraIn(String horaIn) {
        this.horaIn = horaIn;
    }

    public String getHoraOut() {
        return horaOut;
    }

    public void setHoraOut(String horaOut) {
        this.horaOut = horaOut;
    }

    public String getGestion() {
        return gestion;
    }

    public void setGestion(String gestion) {
        this.gestion = gestion;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
