/*
 * Exposes the app's custom permission names as string constants, each prefixed with the app
 * package.
 */
package lantefen.com.parentmdm;

/**
 * Permission names declared by the app.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "lantefen.com.parentmdm.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "lantefen.com.parentmdm.permission.MAPS_RECEIVE";
    }
}
