// Stand-in for the map SDK's marker image: holds the view or drawable resource it was made from.
package com.amap.api.maps.model;

import android.view.View;

public final class BitmapDescriptor {

    private final View view;
    private final int resourceId;

    BitmapDescriptor(View view, int resourceId) {
        this.view = view;
        this.resourceId = resourceId;
    }

    public View getView() {
        return view;
    }

    public int getResourceId() {
        return resourceId;
    }
}
