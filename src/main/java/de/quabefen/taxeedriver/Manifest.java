/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package de.quabefen.taxeedriver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="de.quabefen.taxeedriver.permission.C2D_MESSAGE";
    }
}
