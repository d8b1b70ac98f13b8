package org.sydevio.retrogamecollector

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.sydevio.retrogamecollector.coordinator.DownloadManager
import org.sydevio.retrogamecollector.datasource.CollectorAppDatasource
import org.sydevio.retrogamecollector.datasource.resourceDirectory
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.standin.StandInAddress
import org.sydevio.retrogamecollector.standin.StandInServer
import org.sydevio.retrogamecollector.ui.collectionlist.CollectorContainerActivity
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import android.view.View
import android.widget.GridView
import java.io.File

/**
 * Test helper: the app's start as a user meets it. Starts the stand-in server and points the app at it, launches the
 * manifest's launcher activity and follows the screens the app opens. Never advances the main clock (SafetyChecker).
 */
object AppStart {
    /** Launcher activity -> the screen it opens (the overview on a fresh install). */
    fun launch(): Activity {
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        StandInAddress.installPicasso(app)
        val main = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return next(main) ?: main
    }

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().visible().get()
        idle()
        return activity
    }

    /** Builds the activity that [from] (or the application) started last, if any. */
    fun next(from: Activity): Activity? {
        val intent = shadowOf(from).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return intent?.let { start(it) }
    }

    /** Runs what is due on the main looper, waiting up to [seconds] for background work (server, downloads) to post. */
    fun idle(seconds: Int = 0, until: () -> Boolean = { false }) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(50)
        } while (System.currentTimeMillis() < deadline)
    }

    /** The console's screen opened from the overview as the app opens it, showing its More tab. */
    fun openMore(app: CollectorApp, overview: Activity): CollectorContainerActivity {
        ActivityCoordinator.openCollector(app, overview)
        val collector = next(overview) as CollectorContainerActivity
        collector.findViewById<View>(R.id.moreContainer).performClick()
        idle()
        return collector
    }

    /** Taps the More tab's pad button [index]; the screen it opened, if any. */
    fun tapPad(collector: CollectorContainerActivity, index: Int): Activity? {
        val pad = collector.findViewById<GridView>(R.id.gridView)
        pad.performItemClick(pad, index, 0)
        return next(collector)
    }

    fun app(identifier: String): CollectorApp = CollectorAppDatasource.allApps.first { it.identifier == identifier }

    /** Installs a console's base data from the stand-in server through the app's own download, as the overview does. */
    fun install(identifier: String): CollectorApp {
        val app = app(identifier)
        var done = false
        DownloadManager.downloadAndUnzip(app.media.baseResourceUrl, app.identifier + "base.zip", resourceDirectory(app),
            {}, { done = true }, { error("download of $identifier failed") })
        idle(30) { done }
        check(File(resourceDirectory(app)).exists())
        return app
    }
}
