// Stand-in for Google Maps' CameraPosition (not usable here: the real maps need Play services). Where the stand-in
// GoogleMap's camera is (GoogleMap.getCameraPosition).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
