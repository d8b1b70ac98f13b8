/*
 * Sets up process-wide state when the app starts and reacts to activity lifecycle events. onCreate
 * stores the application context in the companion and registers the FontAwesome and Material icon
 * modules with Iconify. It then registers itself for lifecycle callbacks and reschedules
 * auction-watch background notifications when saved search terms exist but none are scheduled. Of
 * the lifecycle callbacks, only resume does any work.
 */
package org.sydevio.retrogamecollector.coordinator

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.joanzapata.iconify.Iconify
import com.joanzapata.iconify.fonts.FontAwesomeModule
import com.joanzapata.iconify.fonts.MaterialModule
import org.sydevio.retrogamecollector.ui.components.flutter.FlutterStandaloneActivity
import org.sydevio.retrogamecollector.viewmodel.AuctionWatchCommunicator

class CollectorApplication : Application(), Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * Set in onCreate; appContext() asserts non-null with !!, so calling it before onCreate
         * throws a NullPointerException.
         */
        var appContext: Context? = null
        fun appContext(): Context {
            return appContext!!
        }
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        Iconify.with(FontAwesomeModule()).with(MaterialModule())

        registerActivityLifecycleCallbacks(this)

        // Rescheduling happens only when both checks pass, and the channel is created first so it
        // exists when the scheduled notifications are posted.
        if (AuctionWatchCommunicator.hasSearchTerms() && !AuctionWatchCommunicator.hasScheduledBackgroundNotifications(this)) {
            // search terms exist but no notifications are scheduled - reschedule them
            AuctionWatchCommunicator.createNotificationChannel(this)
            AuctionWatchCommunicator.scheduleBackgroundNotifications(this)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Runs on every resume, so a FlutterStandaloneActivity that the user returns to after its
        // engine died is closed at once.
        if (activity is FlutterStandaloneActivity) {
            // close the activity if its flutter engine is gone
            if (FlutterStandaloneActivity.flutterEngineDied()) {
                activity.finish()
            }
        }
    }

    /**
     * The remaining callbacks are required by ActivityLifecycleCallbacks and do nothing.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
