/*
 * Holds the MAPS_RECEIVE permission name as a string constant.
 */
package com.wellaria.trackerpro;

public final class Manifest {

    public static final class permission {

        public static final java.lang.String MAPS_RECEIVE = "com.wellaria.trackerpro.permission.MAPS_RECEIVE";
    }
}
