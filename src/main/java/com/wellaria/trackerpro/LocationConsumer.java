/*
 * A single-method callback that receives a Location, so a lambda can implement it.
 */
package com.wellaria.trackerpro;

import android.location.Location;

@FunctionalInterface
public interface LocationConsumer {
    public void accept(Location location);
}
