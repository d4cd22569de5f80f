// Stand-in for the Cast framework's SessionProvider (not usable here: the real framework needs Play services' cast
// module). The app only names the type.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
