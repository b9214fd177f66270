// Stand-in for Google Maps' GoogleMap: nothing is drawn; camera, settings, listener, style, markers and polylines
// are kept as plain state.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public CameraUpdate camera;
    public OnCameraMoveListener cameraMoveListener;
    public MapStyleOptions style;
    public boolean indoorEnabled = true, buildingsEnabled = true;
    private final UiSettings uiSettings = new UiSettings();

    GoogleMap() {
    }

    /**
     * Only stores the update; the move listener is never called, unlike on the real map.
     */
    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setIndoorEnabled(boolean enabled) { indoorEnabled = enabled; }
    public void setBuildingsEnabled(boolean enabled) { buildingsEnabled = enabled; }

    /**
     * Always true; the real map returns false when the style cannot be parsed.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        return true;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }
}
