/*
 * Repeats the same C2D_MESSAGE permission string under the platform library package, so code in
 * this package can reference it locally.
 */
package jp.renlarix.platform.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.quadenor.googleplay.sa0006.permission.C2D_MESSAGE";
    }

    public Manifest() {
    }
}
