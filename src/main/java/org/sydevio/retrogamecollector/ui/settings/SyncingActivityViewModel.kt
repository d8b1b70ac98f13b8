/*
 * Starts a large server sync for one collector app as soon as the model is built, and turns sync
 * bus events into status text and callbacks. The init block subscribes to the finish and status
 * events on RxBus before it requests the sync. Each status event rewrites statusText and then
 * calls onDidUpdateStatus. A finish event passes the fixed didSyncAction to onDidSync whatever its
 * success flag, then disposes of both subscriptions. willDie disposes of them too when the screen
 * is destroyed.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Context

import io.reactivex.disposables.Disposable

import java.util.Locale

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.SyncManagerUpdateHandler
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.formatted
import org.sydevio.retrogamecollector.util.notificationevent.RxBus
import org.sydevio.retrogamecollector.util.notificationevent.SyncFinishedNotificationEvent
import org.sydevio.retrogamecollector.util.notificationevent.SyncStatusChangeNotificationEvent

class SyncingActivityViewModel(
    val collectorApp: CollectorApp,
    val context: Context,
    val didSyncAction: Action,
    val onDidSync: (Action) -> Unit,
    val onDidUpdateStatus: () -> Unit
) {
    enum class Action {
        OpenOverview,
        OpenCollectorApp,
        Close,
        AccountOverview,
    }

    /**
     * These handles are kept so that both subscriptions can be disposed in didSync or willDie.
     */
    private val syncNotifier: Disposable
    private val syncStatusChangeNotifier: Disposable

    /**
     * Until the first status event arrives, the label shows the initial message and the
     * disclaimer, separated by a newline.
     */
    var statusText = context.getString(R.string.syncMessageInitial) + "\n" + context.getString(R.string.syncMessageDisclaimer)

    /**
     * The dialog is only built here, with action passed as its yes/no callback, and the caller
     * must call show().
     */
    fun closeDialog(action: () -> Unit): PGDialog {
        return PGDialog.yesno(context, context.getString(R.string.forceClose), context.getString(R.string.stopSyncingConfirmation)) { action() }
    }

    init {
        syncNotifier = RxBus.listen(SyncFinishedNotificationEvent::class.java).subscribe {
            didSync(it.success)
        }

        syncStatusChangeNotifier = RxBus.listen(SyncStatusChangeNotificationEvent::class.java).subscribe {
            didUpdateSyncStatus(it.status)
        }

        // The flag is set on the same sync manager before requestServerSync(true), so it is
        // already in place when the sync is requested.
        SessionManager.syncManager(collectorApp).largeSyncInProgress = true
        SessionManager.syncManager(collectorApp).requestServerSync(true)
    }

    private fun didUpdateSyncStatus(status: SyncManagerUpdateHandler.SyncStatus) {
        val message = when (status) {
            SyncManagerUpdateHandler.SyncStatus.Games -> context.getString(R.string.gameInfo)
            SyncManagerUpdateHandler.SyncStatus.GameQuantity -> context.getString(R.string.quantities)
            SyncManagerUpdateHandler.SyncStatus.GameInfo -> context.getString(R.string.gameNotes)
            SyncManagerUpdateHandler.SyncStatus.UserDefinitions -> context.getString(R.string.categories)
            SyncManagerUpdateHandler.SyncStatus.Transactions -> context.getString(R.string.budgetTransactions)
            // Only the lists label is lowercased, using the device's default locale, and the other
            // labels are used as stored.
            SyncManagerUpdateHandler.SyncStatus.Lists -> context.getString(R.string.lists).lowercase(Locale.getDefault())
            SyncManagerUpdateHandler.SyncStatus.GameValue -> context.getString(R.string.gameValues)
            SyncManagerUpdateHandler.SyncStatus.SyncInfo -> "..."
            SyncManagerUpdateHandler.SyncStatus.RawLists -> context.getString(R.string.listContent)
        }
        // For example, status Games inserts the gameInfo string into the syncMessagePrefix
        // template through formatted, followed by a newline and the disclaimer.
        statusText = formatted(context.getString(R.string.syncMessagePrefix), listOf(message)) + "\n" + context.getString(R.string.syncMessageDisclaimer)
        onDidUpdateStatus()
    }

    fun willDie() {
        syncNotifier.dispose()
        syncStatusChangeNotifier.dispose()
    }

    private fun didSync(success: Boolean) {
        // The success flag is unused, so a failed sync leads to the same follow-up action as a
        // successful one.
        onDidSync(didSyncAction)
        syncNotifier.dispose()
        syncStatusChangeNotifier.dispose()
    }
}
