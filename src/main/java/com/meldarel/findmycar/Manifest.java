/*
 * Exposes the MAPS_RECEIVE permission name as a compile-time string constant.
 */
package com.meldarel.findmycar;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.meldarel.findmycar.permission.MAPS_RECEIVE";
    }
}
