// Stand-in for the Cast framework's CastState (not usable here: the real framework needs Play services' cast module).
// Only the members the app calls.
package com.google.android.gms.cast.framework;

public final class CastState {
    public static final int NO_DEVICES_AVAILABLE = 1;
}
