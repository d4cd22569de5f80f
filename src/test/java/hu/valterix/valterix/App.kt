package hu.valterix.valterix

import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.roomorama.caldroid.CaldroidFragment
import com.roomorama.caldroid.CaldroidGridAdapter
import hu.valterix.valterix.folknaptar.FolknaptarSearchResultsActivity
import hu.valterix.valterix.main.ValterixMain
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    /** The first view of [type] under [v], depth first. */
    fun <T : View> first(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { first(g.getChildAt(it), type) } }

    /**
     * Types [query] into the window's first search field and sends it as the keyboard's search key does; the intent that
     * the system hands to the searchable activity starts it here. Returns the search field.
     */
    fun search(main: ValterixMain, query: String): SearchView {
        val search = first(main.window.decorView, SearchView::class.java)!!
        search.findViewById<View>(R.id.search_button).performClick()
        search.findViewById<EditText>(R.id.search_src_text).apply { setText(query); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEARCH, intent.action)
        Robolectric.buildActivity(FolknaptarSearchResultsActivity::class.java, intent).create()
        settle(main)
        return search
    }

    /**
     * A finger pulls [swipe] down from its top and lets go, which shows the spinner. Its animation then runs; its end
     * is reported by the drawing of the screen, which Robolectric's legacy graphics skip, so it is reported here as the
     * framework's drawing would, and the layout calls its refresh listener.
     */
    fun pull(main: ValterixMain, swipe: SwipeRefreshLayout) {
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = swipe.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, swipe.width / 2f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 10f)
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, 10f + i * 50f)
        touch(MotionEvent.ACTION_UP, 510f)
        settle(main)
        assertTrue("the pull shows the spinner", swipe.isRefreshing)
        val spinner = (0 until swipe.childCount).map { swipe.getChildAt(it) }.first { it !is AbsListView }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    /** Ticks [day] in the event form's date picker and closes the picker with its OK button. */
    fun pickDay(main: ValterixMain, day: LocalDate) {
        main.findViewById<View>(R.id.date_picker_spinner).performClick()
        settle(main)
        val cal = main.supportFragmentManager.findFragmentByTag("TAG") as CaldroidFragment
        val grid = cal.fragments[cal.dateViewPager.currentItem % 4].gridView
        val i = (grid.adapter as CaldroidGridAdapter).datetimeList
            .indexOfFirst { it.year == day.year && it.month == day.monthValue && it.day == day.dayOfMonth }
        grid.performItemClick(grid.adapter.getView(i, null, grid), i, i.toLong())
        fun ok(v: View): Button? = if (v is Button && v.text == main.getString(R.string.OK)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { ok(g.getChildAt(it)) } }
        ok(cal.requireView())!!.performClick()
        settle(main)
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
