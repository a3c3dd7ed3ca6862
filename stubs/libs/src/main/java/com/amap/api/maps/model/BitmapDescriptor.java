// Stand-in for the map SDK's marker image: holds the view it was made from, if any.
package com.amap.api.maps.model;

import android.view.View;

public final class BitmapDescriptor {

    private final View view;

    BitmapDescriptor(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
