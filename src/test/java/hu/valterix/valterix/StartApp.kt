package hu.valterix.valterix

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.io.FileOutputStream
import java.util.Properties
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

private val X86 = System.getProperty("os.arch") in setOf("amd64", "x86_64")

/**
 * The start command of the README: it launches ValterixMain as the launcher does, lets the first
 * screen load its data from the backend stand-in, prints the texts on screen and, on x86_64 only,
 * writes target/screenshots/main.png. Its name keeps it out of the normal test run.
 */
@RunWith(StartApp.Runner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StartApp {

    /**
     * The picture needs Robolectric's native graphics, which load only on x86_64 here, so the runner
     * switches them on there.
     */
    class Runner(testClass: Class<*>) : RobolectricTestRunner(testClass, defaultInjector().bind(Properties::class.java,
        Properties(System.getProperties()).apply { if (X86) setProperty("robolectric.graphicsMode", "NATIVE") }).build())

    @Test
    fun start() {
        val main = App.start()
        val screen = main.window.decorView
        println("Texts on screen:")
        App.texts(screen, onScreenOnly = true).forEach { println("  " + it.replace('\n', ' ')) }

        if (X86) {
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            val file = File("target/screenshots/main.png")
            file.parentFile!!.mkdirs()
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: " + file.absolutePath)
        }
    }
}
