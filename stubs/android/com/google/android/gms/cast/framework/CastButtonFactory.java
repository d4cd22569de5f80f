// Stand-in for the Cast framework's CastButtonFactory (not usable here: the real one needs Play services' cast module
// and throws under Robolectric). Only the members the app calls. No cast device is ever found; the button shows.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;

public class CastButtonFactory {
    /**
     * Gives the button a selector for cast routes of the receiver application that the app's OptionsProvider
     * (manifest meta-data OPTIONS_PROVIDER_CLASS_NAME) names.
     */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        OptionsProvider provider;
        try {
            String name = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
            provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        String appId = provider.getCastOptions(context).getReceiverApplicationId();
        button.setRouteSelector(new MediaRouteSelector.Builder()
                .addControlCategory("com.google.android.gms.cast.CATEGORY_CAST/" + appId)
                .build());
    }
}
