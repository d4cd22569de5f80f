// Stand-in for the Cast framework's CastStateListener (not usable here: the real framework needs Play services' cast
// module). Only the members the app calls.
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int castState);
}
