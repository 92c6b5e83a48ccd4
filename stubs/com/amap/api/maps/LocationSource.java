// Stand-in for AMap's com.amap.api.maps.LocationSource: the app supplies positions to the map's
// my-location layer through the listener the map passes to activate.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
