// Stand-in for Google Maps' OnMapReadyCallback (not usable here: the real maps never call it without Play services).
// Only the members the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
