// Stand-in for Google Maps' CameraUpdate (not usable here: the real maps need Play services). Holds where the camera
// moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
