// Stand-in for Google Maps' PolylineOptions: the points and colour of a new line.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xFF000000;

    public PolylineOptions add(LatLng point) { points.add(point); return this; }
    public PolylineOptions color(int color) { this.color = color; return this; }

    /** Nothing is drawn, so width and joint type are not kept. */
    public PolylineOptions width(float width) { return this; }
    public PolylineOptions jointType(int jointType) { return this; }
}
