/*
 * Holds the permission name string for cloud-to-device messages under this application package.
 */
package jp.quadenor.googleplay.sa0006;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.quadenor.googleplay.sa0006.permission.C2D_MESSAGE";
    }

    public Manifest() {
    }
}
