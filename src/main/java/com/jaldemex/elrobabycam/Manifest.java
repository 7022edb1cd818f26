/*
 * Holds the app's cloud-to-device message permission name as a constant.
 */
package com.jaldemex.elrobabycam;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.jaldemex.elrobabycam.permission.C2D_MESSAGE";
    }
}
