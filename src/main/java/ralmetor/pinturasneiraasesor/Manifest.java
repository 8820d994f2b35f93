/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package ralmetor.pinturasneiraasesor;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "ralmetor.pinturasneiraasesor.permission.C2D_MESSAGE";
    }
}
