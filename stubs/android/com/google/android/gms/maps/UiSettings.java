// Stand-in for Google Maps' UiSettings (not usable here: the real maps need Play services). Only the members the app
// calls; the plain map view has no gestures, so the setting is only kept.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean allGesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
