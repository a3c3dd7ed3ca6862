// Stand-in for the map SDK's my-location source: the map activates it with a listener for the fixes
// it finds and deactivates it when my-location is turned off or the map is destroyed.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
