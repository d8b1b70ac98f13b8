/*
 * Runs periodic server synchronisation for one CollectorApp. A repeating ExtendableTimer calls
 * syncServer, which skips unless this app was the last one used or a sync was requested. It then
 * sends a PGSyncRequest built from SyncManagerDatasource through NetworkCaller and passes the
 * reply to SyncManagerUpdateHandler. Replies with updates trigger another round at once; otherwise
 * endSync publishes the result and restarts the timer at the regular interval.
 */
package org.sydevio.retrogamecollector.coordinator

import okhttp3.OkHttpClient
import org.sydevio.retrogamecollector.datasource.SyncManagerDatasource
import org.sydevio.retrogamecollector.datasource.SyncManagerUpdateHandler
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.sync.SyncOutput
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGSyncRequest
import org.sydevio.retrogamecollector.util.ExtendableTimer
import org.sydevio.retrogamecollector.util.notificationevent.RxBus
import org.sydevio.retrogamecollector.util.notificationevent.SyncFinishedNotificationEvent

class SyncManager(
    internal val app: CollectorApp,
    var forceAllowSync: Boolean = false
) {
    companion object {
        /**
         * Delays in milliseconds for syncTimer.intervalMillis: 30 s between routine syncs, 1.5 s
         * for an immediate request and 4.5 s for other requests.
         */
        const val regularSyncInterval: Long = 30000
        const val immediateSyncInterval: Long = 1500
        const val urgentSyncInterval: Long = 4500
    }

    internal var isSyncing = false
    var largeSyncInProgress = false
    private val client: OkHttpClient = GlobalSessionManager.httpClient
    private val syncTimer =
        ExtendableTimer(this::syncServer, regularSyncInterval, repeats = true, autoStart = true)

    fun stop() {
        syncTimer.destroy()
    }

    /**
     * Sets forceAllowSync so the next tick skips the last-used-app check, then shortens the
     * interval and extends the timer so that tick comes sooner.
     */
    fun requestServerSync(immediate: Boolean = false) {
        forceAllowSync = true
        syncTimer.intervalMillis = if (immediate) immediateSyncInterval else urgentSyncInterval
        syncTimer.extend()
    }

    internal fun endSync(success: Boolean) {
        RxBus.publish(SyncFinishedNotificationEvent(success))
        // Stopping and then starting restarts the countdown from the regular 30 s interval.
        syncTimer.intervalMillis = regularSyncInterval
        syncTimer.stop()
        syncTimer.start()
    }

    /**
     * Returns true when a sync was forced. Otherwise it returns true only if the last used app has
     * this app's identifier, so a null last-used app blocks the sync.
     */
    private fun allowSyncCheck(): Boolean {
        if (!forceAllowSync) {
            val lastUsedCollectorApp = SessionManager.lastUsedCollectorApp
            if (lastUsedCollectorApp?.identifier != app.identifier) {
                return false
            }
        }

        return true
    }

    internal fun syncServer() {
        if (!allowSyncCheck()) return

        if (isSyncing) return
        // The forced flag is cleared only when a round actually starts, so a request made during a
        // running sync stays pending.
        forceAllowSync = false

        // With no input the method returns before setting isSyncing, and the timer keeps
        // repeating.
        val syncInput = SyncManagerDatasource.syncInput(app) ?: return
        syncTimer.intervalMillis = regularSyncInterval
        isSyncing = true
        val req = PGSyncRequest(syncInput)
        NetworkCaller.call(
            // Request
            req,
            client,
            // Response handling
            { syncOutput: SyncOutput? ->
                if (syncOutput != null) {
                    SyncManagerUpdateHandler.handleSyncResponse(app, syncOutput) { didLogout ->
                        if (didLogout) {
                            LoginCoordinator.logout(app)
                            isSyncing = false
                            largeSyncInProgress = false
                            endSync(success = false)
                            return@handleSyncResponse
                        } else {
                            // isSyncing is cleared before the recursive call so the guard does not
                            // block it. endSync waits until a round returns no updates.
                            if (syncOutput.containsUpdates()) {
                                isSyncing = false
                                syncServer()
                                largeSyncInProgress = false
                            } else {
                                isSyncing = false
                                largeSyncInProgress = false
                                endSync(success = true)
                            }
                        }
                    }
                } else {
                    // With a null output the flags are cleared but endSync is not called, so no
                    // event is published.
                    largeSyncInProgress = false
                    isSyncing = false
                }
            },
            // noOverride
            null,
            // error handling
            {
                isSyncing = false
                largeSyncInProgress = false
                endSync(success = false)
            }
        )
    }
}
