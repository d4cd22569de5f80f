/*
 * A Robolectric test of how ValterixMain's requests behave with no network. With the active
 * network set to null, opening the news shows the no_network toast, leaves nothing downloading and
 * keeps the list empty. Once the network is back, the same click must load the list, so a dropped
 * request leaves nothing blocked behind it.
 */
package hu.valterix.valterix.main

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.ListView
import hu.valterix.valterix.App
import hu.valterix.valterix.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rules of ValterixMain's request queue that every job rests on. */
@RunWith(RobolectricTestRunner::class)
class ValterixMainTest {

    @Test
    fun withoutNetworkTheRequestsAreDroppedWithAMessageAndComeBackWithIt() {
        val main = App.start()
        val connectivity = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so the same network can be put back for the second half.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        main.findViewById<View>(R.id.nav_news).performClick()
        App.settle(main)
        assertEquals(main.getString(R.string.no_network), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isDownloading())
        assertEquals(0, main.findViewById<ListView>(R.id.newsItemsList).count)

        // The queue is not left blocked: with the network back the next request goes out.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        main.findViewById<View>(R.id.nav_news).performClick()
        App.settle(main) { main.findViewById<ListView>(R.id.newsItemsList).count > 0 }
        // Ten is the number of news items the first request is expected to bring.
        assertEquals(10, main.findViewById<ListView>(R.id.newsItemsList).count)
    }
}
