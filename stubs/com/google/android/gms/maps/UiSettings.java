// Stand-in for Google Maps' UiSettings: the map's controls and gestures kept as plain flags.
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean compass = true, myLocationButton = true, indoorLevelPicker = true, mapToolbar = true,
            scrollGestures = true, zoomGestures = true, rotateGestures = true;

    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setIndoorLevelPickerEnabled(boolean enabled) { indoorLevelPicker = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

    public void setAllGesturesEnabled(boolean enabled) {
        // Covers scroll, zoom and rotate only; the real call also sets tilt gestures.
        scrollGestures = zoomGestures = rotateGestures = enabled;
    }
}
