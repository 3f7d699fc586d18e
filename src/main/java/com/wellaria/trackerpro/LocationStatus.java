/*
 * Classifies the state of a location fix and maps each state to a drawable; LOW_ACCURACY and
 * UNAVAILABLE share the no-fix icon.
 */
package com.wellaria.trackerpro;

enum LocationStatus {
    AVAILABLE, LOW_ACCURACY, UNAVAILABLE, OFF;

    static int getImageResource(LocationStatus locationStatus) {
        switch (locationStatus) {
            case AVAILABLE:
                return R.drawable.gps_fixed_48dp;
            case UNAVAILABLE:
            case LOW_ACCURACY:
                return R.drawable.gps_nofix_48dp;
            case OFF:
                return R.drawable.gps_off_48dp;
        }
        return 0;
    }

}
