/*
 * Exposes one permission name string as a constant nested under permission.
 */
package pk.calratra.doorninja;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}
