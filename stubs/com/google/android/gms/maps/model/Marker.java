// Stand-in for Google Maps' Marker: a marker's plain state on the stand-in map.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Unlike the Google Maps Marker, which is drawn on the map, this one only keeps fields, and
 * remove() just drops it from the given list.
 */
public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private final String title;
    private String snippet;
    private boolean visible, infoWindowShown;
    public final BitmapDescriptor icon;

    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        visible = options.visible;
        icon = options.icon;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng latLng) { position = latLng; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isInfoWindowShown() { return infoWindowShown; }
    public void showInfoWindow() { infoWindowShown = true; }
    public void hideInfoWindow() { infoWindowShown = false; }

    public void remove() {
        map.remove(this);
    }
}
