// Stand-in for a marker on the map: its position, icon and title.
package com.amap.api.maps.model;

public class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private String title;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
