/*
 * Starts the app as a user would and follows every screen it opens in turn. For each screen, it
 * prints the view tree and finally saves a PNG of the last one. main lets the same test run from a
 * plain JVM launch and exit with its result.
 */
package org.sydevio.retrogamecollector

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.sydevio.retrogamecollector.standin.StandInAddress
import org.sydevio.retrogamecollector.standin.StandInServer
import java.io.File
import java.io.FileOutputStream

/**
 * The start: runs the stand-in server, points the app at it (the `collector.server` setting), then starts the
 * manifest's launcher activity as a user would and follows the screens it opens. Prints each screen's view tree
 * and saves a PNG of the last one. The main clock is not advanced, so SafetyChecker's exit never comes due.
 *
 *   mvn test -Dtest=LaunchApp          (or: mvn test-compile exec:exec@launch)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @Test
    fun launch() {
        // start returns the address it listens on, printed for reference.
        println("stand-in server at ${StandInServer.start()}")
        val app = RuntimeEnvironment.getApplication()
        StandInAddress.installPicasso(app)
        AppStart.createProviders(app) // the manifest's providers, as a device creates them at process start
        // error throws IllegalStateException, ending the run before any activity is built.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        var activity: Activity? = null
        // Loops until no further start is recorded, building each started activity in turn.
        while (intent != null) {
            println("launching ${intent.component!!.flattenToShortString()} (application ${app.javaClass.name})")
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<out Activity>
            activity = Robolectric.buildActivity(cls, intent).setup().visible().get()
            // Runs only work due now on the main looper, so delayed tasks never fire.
            ShadowLooper.idleMainLooper()
            printTree(activity.window.decorView, 0)
            // The application's recorded start is read before the activity's, the reverse of
            // AppStart.next; each read consumes that intent.
            intent = shadowOf(app).nextStartedActivity ?: shadowOf(activity).nextStartedActivity
        }
        // The !! holds, because the loop ran at least once with the launch intent.
        val root = activity!!.window.decorView
        // The launch.png system property overrides the output path.
        val out = File(System.getProperty("launch.png", "target/screenshots/launch.png")).absoluteFile
        out.parentFile.mkdirs()
        // With the configured qualifiers, 360 x 640 dp at xhdpi (2x), the bitmap is 720 x 1280 px.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // PNG is lossless, so the quality value 100 has no effect.
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${bmp.width}x${bmp.height} -> $out")
        // Reached only when nothing above threw.
        StandInServer.stop()
    }

    private fun printTree(v: View, depth: Int) {
        // A GONE view and its whole subtree are left out; INVISIBLE views are still printed.
        if (v.visibility == View.GONE) return
        // Ids that have no resource entry name, such as generated ones, print as an empty string
        // instead of failing.
        val id = if (v.id != View.NO_ID) runCatching { "@id/" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        val text = if (v is TextView) " \"${v.text}\"" else ""
        // Prints a line like: TextView @id/title [0,48 720x96] "Hello", indented two spaces per
        // level.
        println("  ".repeat(depth) + "${v.javaClass.simpleName} $id [${v.left},${v.top} ${v.width}x${v.height}]$text")
        if (v is ViewGroup) for (i in 0 until v.childCount) printTree(v.getChildAt(i), depth + 1)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(LaunchApp::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            println(if (result.wasSuccessful()) "launch OK" else "launch FAILED")
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
