/*
 * Gives the Cast framework its settings: the receiver application id from the companion constant,
 * and media options whose notification opens ValterixMain.
 */
package hu.valterix.valterix.mediaplayer

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions
import hu.valterix.valterix.main.ValterixMain

class CastOptionsProvider : OptionsProvider {

    override fun getCastOptions(context: Context): CastOptions {
        // Tapping the Cast media notification opens ValterixMain.
        val notificationOptions: NotificationOptions = NotificationOptions.Builder()
            .setTargetActivityClassName(ValterixMain::class.java.name)
            .build()

        val mediaOptions: CastMediaOptions = CastMediaOptions.Builder()
            .setNotificationOptions(notificationOptions)
            .build()

        // The Cast framework reads the receiver id and media options from this object.
        return CastOptions.Builder()
            .setReceiverApplicationId(applicationID)
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    override fun getAdditionalSessionProviders(context: Context): MutableList<SessionProvider>? {
        // Null adds no session providers besides the Cast ones built from getCastOptions.
        return null
    }

    companion object {
        private const val applicationID = "CAST_RECEIVER_APP_ID"
    }
}
