package hu.valterix.valterix

import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import hu.valterix.valterix.main.ValterixMain
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Drives the started app as a user would: start it, let the backend stand-in answer, read what shows. */
object App {
    /** Starts ValterixMain as the launcher intent does and lets its first screen load. */
    fun start(): ValterixMain {
        val main = Robolectric.buildActivity(ValterixMain::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        settle(main)
        return main
    }

    /**
     * Runs the main looper (the requests run on background threads, their answers come back on it) until
     * [done] holds and no request has been in flight for a while, 60 s at most. Returns whether [done] held.
     */
    fun settle(main: ValterixMain, done: () -> Boolean = { true }): Boolean {
        val deadline = System.currentTimeMillis() + 60_000
        var quiet = 0
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            quiet = if (main.isDownloading()) 0 else quiet + 1
            if (quiet >= 5 && done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    /** The texts of the shown TextViews under [v], in layout order. */
    fun texts(v: View, onScreenOnly: Boolean = false): List<String> {
        if (v.visibility != View.VISIBLE) return emptyList()
        val own = if (v is TextView && v.text.isNotBlank() && (!onScreenOnly || v.getGlobalVisibleRect(Rect())))
            listOf(v.text.toString()) else emptyList()
        return if (v is ViewGroup) own + (0 until v.childCount).flatMap { texts(v.getChildAt(it), onScreenOnly) } else own
    }

    /** A request straight to the backend stand-in, to set up or check data: its status and body. */
    fun backend(method: String, url: String, token: String?, body: String? = null): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        return code to (if (code < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    }
}
