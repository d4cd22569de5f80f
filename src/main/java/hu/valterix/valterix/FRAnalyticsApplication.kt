/*
 * Creates the shared analytics object when the process starts, and builds a single tracker from
 * R.xml.global_tracker the first time one is asked for. Both are kept in the companion object, so
 * every caller of getDefaultTracker gets the same tracker.
 */
package hu.valterix.valterix

import android.content.Context

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker

class FRAnalyticsApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        val context: Context = this
        MultiDex.install(context)
        sAnalytics = GoogleAnalytics.getInstance(context)
    }

    /**
     * Gets the default [Tracker] for this application.
     * @return tracker
     */
    @Synchronized
    fun getDefaultTracker(): Tracker? {
        // onCreate must have run before this call, or sAnalytics!! throws. The lock and the null
        // check together mean that concurrent first calls build the tracker only once.
        if (sTracker == null) {
            sTracker = sAnalytics!!.newTracker(R.xml.global_tracker)
        }
        return sTracker
    }

    companion object {
        private var sAnalytics: GoogleAnalytics? = null
        private var sTracker: Tracker? = null
    }
}
