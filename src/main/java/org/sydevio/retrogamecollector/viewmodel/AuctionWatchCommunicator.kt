/*
 * Connects a Flutter auction-watch screen to native Android code, a local SQLite file of search
 * terms, a server request and scheduled notifications. `inputParameters` packs the region, stored
 * terms and notification setting for Flutter, and `startFlutterSession` handles the calls Flutter
 * makes back. Registering a game writes a row to `SearchTerms` and then sends every stored term
 * through `updateSearchTermsOnline`, which saves the raw reply and returns parsed listings.
 * `checkForAuctions` runs from a delayed in-app check or from the periodic worker. It compares
 * each listing's `addedOn` with the last-viewed and last-notified timestamps kept in
 * `Preferences`, and may then post a notification. Each `SimpleDBHandler` extension at the end
 * closes the database when it is done, so every call site creates a fresh handler.
 */
package org.sydevio.retrogamecollector.viewmodel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.ActivityLauncher
import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.datasource.FlutterStandaloneCommunicatorProtocol
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGAuctionWatchRequest
import org.sydevio.retrogamecollector.ui.components.flutter.FlutterStandaloneActivity
import org.sydevio.retrogamecollector.ui.gamedetail.AuctionListing
import org.sydevio.retrogamecollector.ui.gamedetail.maxAddedOn
import org.sydevio.retrogamecollector.ui.scanner.SimpleDBHandler
import org.sydevio.retrogamecollector.util.Analytics
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.util.formatted
import org.sydevio.retrogamecollector.util.safeRawQuery
import org.sydevio.retrogamecollector.util.hasBeenLongerThanDays
import org.sydevio.retrogamecollector.util.searchQueryAppendConsole
import org.sydevio.retrogamecollector.util.uniqueWordsOnly
import org.sydevio.retrogamecollector.viewmodel.AuctionWatchCommunicator.SearchTerm

/**
 * Holds one Flutter session; `startedFromNotification` decides whether closing the Flutter screen
 * restarts the app.
 */
class AuctionWatchCommunicator(
    val context: Context,
    val startedFromNotification: Boolean
) : FlutterStandaloneCommunicatorProtocol {

    /**
     * Lazy, so the engine is looked up only when the channel is first used; the channel name must
     * match the one used on the Dart side.
     */
    private val messageChannel by lazy { MethodChannel(FlutterStandaloneActivity.flutterEngine(context).dartExecutor, "org.sydevio.fluttertalk.auctionwatch") }

    /**
     * With no saved preference the notification value falls back to `Never`; each search term
     * contributes only its text and composite identifier.
     */
    fun inputParameters(): Map<String, String> {
        val autoNotifyValue = Preferences.auctionWatchNotification() ?: Preferences.AuctionWatchNotification.Never
        val json = JSONObject(mapOf(
            "region" to Preferences.region().toString(),
            "searchTerms" to lookupSearchTerms().map { it.jsonMap() },
            "notification" to autoNotifyValue.rawValue,
        )).toString()
        // The URL_SAFE, NO_PADDING and NO_WRAP flags keep the encoded JSON free of '+', '/', '='
        // and line breaks, so it stays a single plain string value.
        return mapOf("json" to String(Base64.encode(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
    }

    /**
     * Setting the handler replaces any earlier handler on the same channel.
     */
    override fun startFlutterSession() {
        messageChannel.setMethodCallHandler { methodCall, result ->
            result.success(null)
            when (methodCall.method) {
                "requestUrl" -> {
                    Analytics.Event.EBayDirectAuctionWatch.log()
                    (methodCall.arguments as? String)?.let { ActivityCoordinator.openUrl(context, it) }
                }
                "didViewAuctions" -> {
                    (methodCall.arguments as? String)?.toInt()?.let {
                        // Negative values are ignored; otherwise the value becomes the baseline
                        // that `checkForAuctions` compares against listing `addedOn`, so both must
                        // use the same units.
                        if (it >= 0) {
                            Preferences.setLastAuctionWatchViewedTimestamp(it)
                            Preferences.setAuctionWatchAuctionsSinceLastViewed(0)
                        }
                    }
                }
                "updateNotificationToDaily" -> {
                    // All three notification branches reset the last-checked date, so the in-app
                    // check waits a full new interval, and then reschedule, which removes the old
                    // periodic work.
                    Preferences.setAuctionWatchNotification(Preferences.AuctionWatchNotification.Daily)
                    Preferences.setAuctionWatchLastCheckedDate(Date())
                    scheduleBackgroundNotifications(context)
                }
                "updateNotificationToWeekly" -> {
                    Preferences.setAuctionWatchNotification(Preferences.AuctionWatchNotification.Weekly)
                    Preferences.setAuctionWatchLastCheckedDate(Date())
                    scheduleBackgroundNotifications(context)
                }
                "updateNotificationToNever" -> {
                    Preferences.setAuctionWatchNotification(Preferences.AuctionWatchNotification.Never)
                    Preferences.setAuctionWatchLastCheckedDate(Date())
                    scheduleBackgroundNotifications(context)
                }
                "requestDeletion" -> (methodCall.arguments as? String)?.let { unregister(it) }
                "willClose" -> if (startedFromNotification) ActivityCoordinator.appRestart(context)
            }
        }
    }

    /**
     * Mirrors one row of `SearchTerms`; `jsonMap` replaces the app and media id with the composite
     * identifier Flutter uses for deletion.
     */
    data class SearchTerm(val searchTerm: String, val appIdentifier: String, val mediaid: Int) {

        fun jsonMap(): Map<String, Any> {
            return mapOf(
                "searchTerm" to searchTerm,
                "awIdentifier" to auctionWatchIdentifierFor(mediaid, appIdentifier)
            )
        }

    }

    companion object {
        /**
         * Serves both as the WorkManager tag and as the notification channel id.
         */
        const val workRequestTag = "auctionWatchBackground"
        const val databaseName = "auctionWatch.sqlite"

        /**
         * Cancelling by tag before enqueueing leaves at most the one new request from this call,
         * and nothing when the preference is `Never`. The two-hour flex lets each run fall in the
         * last two hours of its 1- or 7-day period.
         */
        fun scheduleBackgroundNotifications(context: Context) {
            createNotificationChannel(context)
            WorkManager.getInstance(context).cancelAllWorkByTag(workRequestTag)
            notificationPreferenceDays()?.let {
                val work = PeriodicWorkRequestBuilder<BackgroundAuctionCheckWorker>(it, TimeUnit.DAYS, 2, TimeUnit.HOURS)
                    .addTag(workRequestTag).build()
                WorkManager.getInstance(context).enqueue(work)
            }
        }

        /**
         * When activating, `completion` reports whether the server request succeeded; when
         * deactivating, the row is only removed locally and `completion(true)` is called at once
         * without any network use.
         */
        fun update(game: Game, app: CollectorApp, isActive: Boolean, completion: (Boolean) -> Unit) {
            if (isActive) {
                register(game, app, completion)
            } else {
                unregister(game, app)
                completion(true)
            }
        }

        /**
         * Example: with `Weekly` chosen and the last check eight days ago, a check starts after
         * 1.5 seconds; with `Never` or no preference the method returns at once.
         */
        fun checkForAuctionsInApp() {
            val minimumDays = notificationPreferenceDays() ?: 0L
            if (minimumDays <= 0) {
                return
            }

            val lastChecked = Preferences.auctionWatchLastCheckedDate()
            if (lastChecked == null || lastChecked.hasBeenLongerThanDays(minimumDays.toInt())) {
                // `Handler()` binds to the calling thread's Looper, so this must be called on a
                // thread that has one, such as the main thread.
                Handler().postDelayed({
                    checkForAuctions(CollectorApplication.appContext()) {}
                }, 1500)
            }
        }

        /**
         * The last-checked date is set before the request, so a failed request still counts as a
         * check.
         */
        fun checkForAuctions(appContext: Context, completion: () -> Unit) {
            Preferences.setAuctionWatchLastCheckedDate(Date())
            updateSearchTermsOnline { success, auctions ->
                if (!success) {
                    completion()
                    return@updateSearchTermsOnline
                }

                val lastViewed = Preferences.lastAuctionWatchViewedTimestamp()
                val lastNotified = Preferences.lastAuctionWatchNotificationTimestamp()
                val newAuctionsSinceLastViewed = auctions.count { it.addedOn > lastViewed }
                // Example: lastViewed 100, lastNotified 150, listings added at 90, 120 and 200
                // give 2 unviewed listings but only 1 not yet notified. That 1 is posted, and 200
                // becomes the new notified timestamp.
                val newAuctionsSinceLastNotification = auctions.count { it.addedOn > lastViewed && (lastNotified == null || it.addedOn > lastNotified) }

                Preferences.setAuctionWatchAuctionsSinceLastViewed(newAuctionsSinceLastViewed)
                postNotification(appContext, newAuctionsSinceLastNotification, auctions.maxAddedOn())
                completion()
            }
        }

        /**
         * Returns the check interval in days: Daily gives 1, Weekly gives 7, and `Never` or unset
         * gives null.
         */
        private fun notificationPreferenceDays(): Long? = when (Preferences.auctionWatchNotification()) {
            Preferences.AuctionWatchNotification.Daily -> 1
            Preferences.AuctionWatchNotification.Weekly -> 7
            else -> null
        }

        /**
         * The row is written before the server call; if the call fails, the row is removed again,
         * so a game stays registered only after a successful request.
         */
        private fun register(game: Game, app: CollectorApp, completion: (Boolean) -> Unit) {
            setupDBIfNeeded()
            // The stored search text is the game name passed through `searchQueryAppendConsole`
            // for this app and then `uniqueWordsOnly`.
            SimpleDBHandler(databaseName, false).auctionWatchRegister(
                game.name.searchQueryAppendConsole(app).uniqueWordsOnly(), app.identifier, game.mediaId,
                auctionWatchIdentifierFor(game.mediaId, app.identifier))
            updateSearchTermsOnline { success, _ ->
                if (!success) {
                    unregister(game, app)
                }
                completion(success)
            }
        }

        private fun unregister(game: Game, app: CollectorApp) = unregister(auctionWatchIdentifierFor(game.mediaId, app.identifier))

        private fun unregister(identifier: String) {
            setupDBIfNeeded()
            SimpleDBHandler(databaseName, false).auctionWatchUnregister(identifier)
        }

        /**
         * Example: media id 42 in app "x" gives "AW;G;x;G;42".
         */
        fun auctionWatchIdentifierFor(mediaid: Int, appIdentifier: String) = listOf("AW", appIdentifier, mediaid.toString()).joinToString(";G;")

        /**
         * Reads the whole table on every call.
         */
        fun isGameRegistered(game: Game, app: CollectorApp): Boolean {
            val terms = lookupSearchTerms()
            return terms.any { it.appIdentifier == app.identifier && it.mediaid == game.mediaId }
        }

        /**
         * A count of zero or less posts nothing and leaves the notified timestamp unchanged.
         * Otherwise storing `maxAddedOn` makes the next check count only newer listings.
         */
        fun postNotification(context: Context, unviewedAuctions: Int, maxAddedOn: Int) {
            if (unviewedAuctions <= 0) {
                return
            }

            Preferences.setLastAuctionWatchNotificationTimestamp(maxAddedOn)
            val intent = Intent(context, ActivityLauncher::class.java)
            intent.putExtra("activityName", "auctionwatch")
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras; FLAG_IMMUTABLE is required on newer Android versions.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // Exactly 1 uses the singular string and 2 or more the plural one; the count is
            // inserted through `formatted`.
            val messageStringResource = if (unviewedAuctions > 1) R.string.auctionsFoundMultiple else R.string.auctionsFoundSingular
            val greeting = Utils.randomGreeting(context)
            val message = "$greeting ${formatted(context.getString(messageStringResource), unviewedAuctions.toString())}"
            // The channel id must equal the one registered in `createNotificationChannel`.
            val notification = NotificationCompat.Builder(context, workRequestTag)
                .setContentText(message)
                .setContentTitle(context.getString(R.string.auctionWatch))
                .setSmallIcon(R.drawable.joystick)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setChannelId(workRequestTag)
                .setContentIntent(pendingIntent)
                .build()
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The fixed id 0 makes each new notification replace the previous one.
            notificationManager.notify(0, notification)
            Analytics.Event.AuctionWatchNotification.log()
        }

        fun postDummyNotification(context: Context, text: String) {
            // Posts nothing.
        }

        /**
         * Channels exist only from API 26; creating one again with the same id updates its name
         * and description instead of adding a second channel.
         */
        fun createNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = context.getString(R.string.auctionWatch)
                val descriptionText = context.getString(R.string.auctionWatchTrack)
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel(workRequestTag, name, importance).apply {
                    description = descriptionText
                }

                val notificationManager: NotificationManager = context.getSystemService(
                    Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * `get()` blocks until WorkManager answers; execution or interrupt failures are reported
         * as false.
         */
        fun hasScheduledBackgroundNotifications(context: Context): Boolean {
            try {
                val runningOrFutureWork = WorkManager.getInstance(context).getWorkInfosByTag(workRequestTag).get()
                return runningOrFutureWork .any { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED }
            } catch (_: ExecutionException) {
            } catch (_: InterruptedException) {
            }

            return false
        }

        private fun lookupSearchTerms(): List<SearchTerm> {
            setupDBIfNeeded()
            return SimpleDBHandler(databaseName, true).auctionWatchSearchTerms()
        }

        fun hasSearchTerms(): Boolean = lookupSearchTerms().isNotEmpty()

        /**
         * `setupDBIfNeeded` creates the tables only when no file exists at this path.
         */
        private fun databasePath(): String {
            val context = CollectorApplication.appContext()
            return context.filesDir.toString() + "/" + databaseName
        }

        private fun databaseAvailable(): Boolean = File(databasePath()).exists()

        private fun setupDBIfNeeded() {
            if (!databaseAvailable()) {
                SimpleDBHandler(databaseName, false).auctionWatchDBSetup()
            }
        }

        /**
         * `NetworkCaller` is given three callbacks: parsed listings report success, the raw reply
         * is stored, and failure reports false with an empty list. The unviewed count is refreshed
         * on every successful call, including registration.
         */
        fun updateSearchTermsOnline(completion: (Boolean, List<AuctionListing>) -> Unit) {
            NetworkCaller.call(PGAuctionWatchRequest(lookupSearchTerms(), Preferences.region().toString(), false),
                GlobalSessionManager.httpClient, { listings ->
                    val lastViewed = Preferences.lastAuctionWatchViewedTimestamp()
                    val newAuctionsSinceLastViewed = listings.count { it.addedOn > lastViewed }
                    Preferences.setAuctionWatchAuctionsSinceLastViewed(newAuctionsSinceLastViewed)
                    completion(true, listings)
                }, { auctionWatchJSON ->
                // Handle server reply
                if (auctionWatchJSON != null) {
                    // Table creation runs first so saving works even on a fresh file. Because
                    // setup closes its database, the save uses a new handler.
                    SimpleDBHandler(databaseName, false).auctionWatchDBSetup()
                    SimpleDBHandler(databaseName, false).auctionWatchSaveOutput(auctionWatchJSON)
                }
            }, { completion(false, emptyList()) })
        }

        fun showNotificationPreference(context: Context) {
            PGDialog.list(context,"", context.getString(R.string.auctionWatchRemindMe), listOf(
                context.getString(R.string.daily),
                context.getString(R.string.weekly),
                context.getString(R.string.never).capitalize(Locale.ROOT)), false) {
                // The selection is matched by label text, and "never" is capitalised with
                // Locale.ROOT in both the list and the comparison so they match. Any choice still
                // resets the last-checked date and reschedules.
                when (it) {
                    context.getString(R.string.never).capitalize(Locale.ROOT) -> Preferences.setAuctionWatchNotification(Preferences.AuctionWatchNotification.Never)
                    context.getString(R.string.daily) -> Preferences.setAuctionWatchNotification(Preferences.AuctionWatchNotification.Daily)
                    context.getString(R.string.weekly) -> Preferences.setAuctionWatchNotification(Preferences.AuctionWatchNotification.Weekly)
                }
                Preferences.setAuctionWatchLastCheckedDate(Date())
                scheduleBackgroundNotifications(context)
            }.show()
        }
    }

    /**
     * Creates the channel itself because it may run without the UI having done so. It suspends
     * until `checkForAuctions` calls back, which also happens after a failed request, so the work
     * result is success in that case too. Cancellation while suspended raises an exception, which
     * is returned as failure.
     */
    class BackgroundAuctionCheckWorker(val appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
        override suspend fun doWork(): Result {
            createNotificationChannel(appContext)
            try {
                // Suspend until the auction check reports back.
                suspendCancellableCoroutine<Int> { continuation ->
                    postDummyNotification(appContext, "About to start checking for auctions... Last viewed: ${Preferences.lastAuctionWatchViewedTimestamp()} Last notif: ${Preferences.lastAuctionWatchNotificationTimestamp()}")
                    checkForAuctions(appContext) {
                        continuation.resume(100)
                    }
                }
            } catch (exception: Exception) {
                return Result.failure()
            }
            return Result.success()
        }
    }
}

/**
 * Both statements create tables only when they are missing, so repeated setup calls do not change
 * existing data; the database is closed afterwards.
 */
fun SimpleDBHandler.auctionWatchDBSetup() {
    writableDatabase
    db?.execSQL("CREATE TABLE IF NOT EXISTS SearchTerms (searchTerm TEXT, app TEXT, mediaid INTEGER, awIdentifier String);")
    db?.execSQL("CREATE TABLE IF NOT EXISTS SearchResults (json TEXT);")
    db?.close()
}

/**
 * Deleting any row with the same identifier first makes re-registering replace the entry instead
 * of duplicating it. Passing false keeps `db` open for the insert that follows.
 */
fun SimpleDBHandler.auctionWatchRegister(searchTerm: String, appIdentifier: String, mediaid: Int, awIdentifier: String) {
    // drop an earlier registration but keep the database open for the insert
    auctionWatchUnregister(awIdentifier, false)

    val values = ContentValues().apply {
        put("searchTerm", searchTerm)
        put("app", appIdentifier)
        put("mediaid", mediaid)
        put("awIdentifier", awIdentifier)
    }

    db?.insert("SearchTerms", null, values)
    db?.close()
}

/**
 * Closes the database by default; callers that still need it pass false.
 */
fun SimpleDBHandler.auctionWatchUnregister(awIdentifier: String, allowDbClose: Boolean = true) {
    db?.delete("SearchTerms", "awIdentifier = ?", arrayOf(awIdentifier))
    if (allowDbClose) {
        db?.close()
    }
}

fun SimpleDBHandler.auctionWatchSearchTerms(): List<SearchTerm> {

    // DISTINCT collapses identical rows; with no database handle an empty list is returned.
    val cursor = db?.safeRawQuery("SELECT DISTINCT searchTerm, app, mediaid FROM SearchTerms") ?: return listOf()
    val terms = mutableListOf<SearchTerm>()
    cursor.use { cur ->
        while (cur.moveToNext()) {
            val text = cur.getString(0)
            val appIdentifier = cur.getString(1)
            val mediaId = cur.getInt(2)
            terms.add(SearchTerm(text, appIdentifier, mediaId))
        }
    }
    db?.close()
    return terms
}

fun SimpleDBHandler.auctionWatchSaveOutput(json: String) {
    val values = ContentValues().apply {
        put("json", json)
    }

    // Clearing the table first leaves at most one row: the latest server reply.
    db?.execSQL("DELETE FROM SearchResults;")
    db?.insert("SearchResults", null, values)
    db?.close()
}

/**
 * Returns the stored reply from the first row, or null when the table is empty or there is no
 * database handle.
 */
fun SimpleDBHandler.auctionWatchLastOutput(): String? {
    val cursor = db?.safeRawQuery("SELECT json FROM SearchResults") ?: return null
    var json: String? = null
    cursor.use { cur ->
        if (cur.moveToFirst())
            json = cur.getString(0)
    }
    db?.close()
    return json
}
