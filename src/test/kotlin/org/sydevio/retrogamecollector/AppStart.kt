/*
 * Drives the app in tests the way a device starts it, all from the main thread. launch starts
 * StandInServer, points image loading at it, creates the manifest's providers, then builds the
 * launcher activity and the first screen it opens. Helpers then open a console's screens, install
 * data, create custom collections, tap dialog buttons and reset purchases. idle is the shared
 * wait, running due main-looper work while background threads post results. createProviders must
 * run before any activity that needs WorkManager or ML Kit.
 */
package org.sydevio.retrogamecollector

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.DownloadManager
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.LoginCoordinator
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.datasource.CollectorAppDatasource
import org.sydevio.retrogamecollector.datasource.resourceDirectory
import org.sydevio.retrogamecollector.model.BundleType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.standin.StandInAddress
import org.sydevio.retrogamecollector.standin.StandInServer
import org.sydevio.retrogamecollector.ui.collectionlist.CollectorContainerActivity
import org.sydevio.retrogamecollector.ui.overview.CustomConsoleConfigActivityViewModel
import java.io.File

/**
 * Test helper: the app's start as a user meets it. Starts the stand-in server and points the app at it, creates the
 * manifest's providers as a device does, launches the manifest's launcher activity and follows the screens the app
 * opens. Never advances the main clock (SafetyChecker).
 */
object AppStart {
    /** Launcher activity -> the screen it opens (the overview on a fresh install). */
    fun launch(): Activity {
        // The server must be up before any screen starts requesting from it.
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        StandInAddress.installPicasso(app)
        createProviders(app)
        // The !! fails at once if the manifest declares no MAIN/LAUNCHER activity.
        val main = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Only one forward is followed; if the launcher opens nothing, the launcher itself is
        // returned.
        return next(main) ?: main
    }

    /**
     * JVM-wide flag; later tests reuse the providers created by the first one.
     */
    private var providersCreated = false

    /**
     * What a device does at process start and Robolectric does not: creates each provider the manifest declares
     * (read from the package manager, highest initOrder first), so androidx.startup (WorkManager) and ML Kit start.
     * Once per JVM, the process here: the libraries' singletons outlive each test's new application.
     */
    fun createProviders(app: Application) {
        // each test's application has a new data dir, which FileProvider's static cache of roots would miss
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The cache is cleared before this early return, so it is reset on every call, not only
        // the first.
        if (providersCreated) return
        providersCreated = true
        // Meta-data is requested because androidx.startup finds its initializers in the provider's
        // meta-data.
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        // Higher initOrder first, matching device start order; orEmpty covers a manifest with no
        // providers.
        info.providers.orEmpty().sortedByDescending { it.initOrder }.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }

    /**
     * Builds any activity named by an intent's component and brings it to resumed and visible.
     */
    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        // visible() attaches the window so views are measured and laid out, which the find and
        // click calls need.
        val activity = Robolectric.buildActivity(cls, intent).setup().visible().get()
        // With no argument this is one pass of due work plus a 50 ms sleep.
        idle()
        return activity
    }

    /** Builds the activity that [from] (or the application) started last, if any. */
    fun next(from: Activity): Activity? {
        // The activity's own start is checked before one made through the application context;
        // reading nextStartedActivity removes that intent, so each start is followed once.
        val intent = shadowOf(from).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return intent?.let { start(it) }
    }

    /** Runs what is due on the main looper, waiting up to [seconds] for background work (server, downloads) to post. */
    fun idle(seconds: Int = 0, until: () -> Boolean = { false }) {
        // With seconds = 0 the deadline is now, so the do-while makes exactly one pass unless
        // until() returns true first.
        val deadline = System.currentTimeMillis() + seconds * 1000L
        do {
            // Only work due now runs; the main clock is never advanced, so delayed posts stay
            // queued.
            shadowOf(Looper.getMainLooper()).idle()
            // Returns early once the condition holds; on timeout it returns silently, so callers
            // check the outcome themselves.
            if (until()) return
            // Gives background threads time to post before the next pass; idle(30) makes up to
            // about 600 passes.
            Thread.sleep(50)
        } while (System.currentTimeMillis() < deadline)
    }

    /** The console's screen opened from the overview as the app opens it, showing its More tab. */
    fun openMore(app: CollectorApp, overview: Activity): CollectorContainerActivity {
        ActivityCoordinator.openCollector(app, overview)
        // The cast fails if the overview opened some other screen.
        val collector = next(overview) as CollectorContainerActivity
        // Clicking the tab container switches to the More tab; idle lets the switch finish.
        collector.findViewById<View>(R.id.moreContainer).performClick()
        idle()
        return collector
    }

    /** Taps the More tab's pad button [index]; the screen it opened, if any. */
    fun tapPad(collector: CollectorContainerActivity, index: Int): Activity? {
        val pad = collector.findViewById<GridView>(R.id.gridView)
        // index is the adapter position; the item id passed is 0.
        pad.performItemClick(pad, index, 0)
        return next(collector)
    }

    /**
     * first throws NoSuchElementException if no app has this identifier.
     */
    fun app(identifier: String): CollectorApp = CollectorAppDatasource.allApps.first { it.identifier == identifier }

    /** Installs a console's base data from the stand-in server through the app's own download, as the overview does. */
    fun install(identifier: String): CollectorApp {
        val app = app(identifier)
        var done = false
        // The third callback sets done and the fourth fails with IllegalStateException; the second
        // is a no-op.
        DownloadManager.downloadAndUnzip(app.media.baseResourceUrl, app.identifier + "base.zip", resourceDirectory(app),
            {}, { done = true }, { error("download of $identifier failed") })
        // Waits up to 30 s; a timeout shows up as the failed check below.
        idle(30) { done }
        // Fails with IllegalStateException if the unzip never created the console's resource
        // folder.
        check(File(resourceDirectory(app)).exists())
        return app
    }

    /**
     * A custom collection as the overview's form saves it. Custom collections need login and the full unlock (kept in
     * force): the test logs in at the stand-in and records the bundle itself, as a purchase would.
     */
    fun customCollection(overview: Activity, type: CollectorApp.CustomConsoleType, name: String): CollectorApp {
        LoginCoordinator.logonRegisterWith("maker@example.com", "secret", overview, null, {}, {})
        // Waits up to 10 s for the login through StandInServer to finish.
        idle(10) { LoginCoordinator.userLoggedIn() }
        // Adds the Full bundle's identifier to what is already unlocked, keeping earlier unlocks.
        Preferences.setUnlockedApps(Preferences.unlockedApps() + BundleType.Full.identifier())
        val config = CustomConsoleConfigActivityViewModel(overview, null, type)
        // Hands the name to the view model as its entry 0 before saving.
        config.didUpdate(0, name, {}, {})
        var saved = false
        // The callback gets null on success, so saved becomes true only when validation and saving
        // pass.
        config.validateAndSave({}) { saved = it == null }
        idle(10) { saved }
        // Throws NoSuchElementException if no saved app has this custom type.
        return CollectorAppDatasource.allApps.first { it.customConsoleType == type }
    }

    /** Taps the button titled [title] in the latest shown dialog that has one (SafetyChecker's may be shown after it). */
    fun tapDialog(title: String) {
        idle() // PGDialog shows itself through the main looper
        // reversed() looks at the most recently shown dialog first; firstNotNullOf throws if no
        // showing dialog has a button with this text.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed()
            .firstNotNullOf { d -> d.window!!.decorView.tree().firstOrNull { it is Button && it.text == title } }.performClick()
        // Lets the click's results, such as a dismissal or the next dialog, run on the main
        // looper.
        idle()
    }

    /** The next test is a new install: empties the purchase store and its cache, which outlive an application. */
    fun forgetPurchases() {
        // commit writes synchronously, so the store is empty before the next test starts.
        GlobalSessionManager.secureSharedPreferences.edit().clear().commit()
        // The cached values are dropped as well; clearing the store alone would leave them in use.
        GlobalSessionManager.preferencesCache.freebie = null
        GlobalSessionManager.preferencesCache.unlockedApps = null
    }
}

/** The view and every view below it, depth first. */
fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: listOf())
