/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.lorrilio.freegate;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.lorrilio.freegate.permission.C2D_MESSAGE";

    }
}
