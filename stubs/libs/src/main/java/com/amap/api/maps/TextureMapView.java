// Stand-in for the map view (a map renderer is not available): a plain view that hands out its map
// controller and passes the host's lifecycle and a click on the view (a tap on the map) on to it.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TextureMapView extends FrameLayout {

    private final AMap map = new AMap();

    public TextureMapView(Context context) {
        this(context, null);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Plain land colour where the map would be drawn.
        setBackgroundColor(0xFFE9EFE3);
        setOnClickListener(view -> map.clickMap());
    }

    public AMap getMap() {
        return map;
    }

    /**
     * Empty here, as there is no renderer to start, pause or save.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        map.destroy();
    }
}
