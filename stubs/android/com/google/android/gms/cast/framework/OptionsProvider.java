// Stand-in for the Cast framework's OptionsProvider (not usable here: the real framework needs Play services' cast
// module). Only the members the app implements.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
