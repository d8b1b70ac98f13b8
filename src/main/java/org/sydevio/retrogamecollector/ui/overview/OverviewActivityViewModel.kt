/*
 * Runs the overview screen. It builds the chart view model and the console list adapter, and it
 * reports back to the hosting screen only through the constructor callbacks, mostly
 * `onRefreshRequired` after a state change. A tap on a console cell branches on its status. An
 * available app opens its collector, sometimes only after a one-time reference DB update. A
 * downloadable app gets its base archive and then, if requested, an extended one through
 * `DownloadManager`. A purchasable app goes to purchase. Chart status updates become value and
 * title strings for `onDidChangeStatus`, and `searchActive` is kept in step with the text sent to
 * `onSearch`.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import kotlin.math.roundToInt
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.DownloadManager
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.CollectorAppDatasource
import org.sydevio.retrogamecollector.datasource.FileManager
import org.sydevio.retrogamecollector.datasource.PurchaseDatasource
import org.sydevio.retrogamecollector.datasource.PurchaseValidator
import org.sydevio.retrogamecollector.datasource.clearResourceDirectory
import org.sydevio.retrogamecollector.datasource.resourceDirectory
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppType
import org.sydevio.retrogamecollector.ui.overview.OverviewChartFragmentViewModel.Method
import org.sydevio.retrogamecollector.ui.overview.OverviewChartFragmentViewModel.StatusUpdate
import org.sydevio.retrogamecollector.ui.overview.OverviewFavoritesBarViewModel.ContentItem
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.viewmodel.ValueModel

class OverviewActivityViewModel(val context: Context,
                                val onRefreshRequired: () -> Unit,
                                val onSearch: (String?) -> Unit,
                                val onDidChangeStatus: (String, String) -> Unit,
                                val onDidReceiveMessage: (message: PGDialog) -> Unit,
                                private val onSelectFavoritesItem: (contentItem: ContentItem) -> Unit,
                                private val onRequestGlobalSearch: () -> Unit,
                                private val onRequestGlobalCollection: () -> Unit,
                                private val onRequestWidgetsSorting: (sortingItems: List<SortingListItem>) -> Unit) {
    /**
     * Property initializers run in declaration order, so this must come before
     * `overviewChartViewModel`, which receives it. The chart, the adapter and the icon download
     * share this one datasource.
     */
    private val appIconDatasource = GlobalSessionManager.appIconDatasource
    /**
     * The chart's status changes are routed to `handleStatusUpdate`, which turns them into display
     * strings.
     */
    val overviewChartViewModel = OverviewChartFragmentViewModel(
        CollectorAppDatasource.availableApps(),
        appIconDatasource,
        context,
        onDidChangeStatus = ::handleStatusUpdate)
    /**
     * Non-null only while `updateTotals` is running; the screen reads it on each refresh.
     */
    var activityIndicatorText: String? = null
    val appName = "Retro Game Collector v1.3.52"
    /**
     * Set only when `Preferences` holds a startup message at construction; otherwise it stays
     * null.
     */
    var startupMessageDialog: PGDialog? = null
    /**
     * Flipped by `didTapSearch` and forced to false by an empty search; `searchButtonText` picks
     * its icon from it.
     */
    var searchActive: Boolean = false

    /**
     * This block runs after the property initializers above, so `appIconDatasource` is already set
     * when the icon download starts.
     */
    init {
        val message = Preferences.startupMessage()
        if (message != null) {
            startupMessageDialog = PGDialog.ok(context, context.getString(R.string.app_name), message)
        }
        downloadMissingRemoteIcons()
    }

    /**
     * Selects only DUMMY apps that have no remote icon yet. Each fetch gets an empty callback, so
     * a finished download triggers no refresh here.
     */
    private fun downloadMissingRemoteIcons() {
        val dummyApps = CollectorAppDatasource.allApps.filter { collectorApp ->
            collectorApp.appType == CollectorAppType.DUMMY && !appIconDatasource.hasRemoteIcon(collectorApp.identifier)
        }
        dummyApps.forEach { collectorApp ->
            appIconDatasource.retrieveRemoteIcon(collectorApp.identifier) { }
        }
    }

    /**
     * `clear` defaults to true so a failed download removes the app's partial resource directory.
     * Access failures pass false because nothing was written. Both cases show the same
     * download-issue dialog.
     */
    private fun handleDownloadFailure(collectorApp: CollectorApp, clear: Boolean =  true) {
        if (clear) {
            clearResourceDirectory(collectorApp)
        }
        onDidReceiveMessage(PGDialog.ok(context, context.getString(R.string.oops), context.getString(R.string.downloadIssue)))
    }

    /**
     * Allows one download at a time: while `DownloadManager` is busy, `onOk` is never called and
     * only a warning is sent.
     */
    private fun canDownload(onOk: () -> Unit) {
        if (DownloadManager.isDownloading) {
            onDidReceiveMessage(PGDialog.ok(context, context.getString(R.string.oops), context.getString(R.string.multiDownloadWarning)))
            return
        }
        onOk()
    }

    /**
     * Each call builds a new adapter from fresh datasource lists. The lambdas are passed by
     * position, so their order must match the adapter constructor's parameters.
     */
    fun adapter(): OverviewConsoleAdapter {
        return OverviewConsoleAdapter(
            CollectorAppDatasource.availableApps(sorted = true),
            CollectorAppDatasource.downloadableApps(),
            CollectorAppDatasource.purchasableApps(),
            CollectorAppDatasource.freebieApps(),
            appIconDatasource,
            context,
            { ActivityCoordinator.manageSubscriptions(context)},
            { ActivityCoordinator.openPurchaseOverview(collectorApp = null, context = context) },
            {
                // Clears the stored subscription flag, then redraws so the list reflects it.
                Preferences.setWasSubscriptionActive(false)
                onRefreshRequired()
            },
            { collectorApp, buttonStatus ->
                when (buttonStatus) {
                    ConsoleCellViewModel.Status.Available -> {
                        // An app that fails the purchase check reuses the download-failure dialog
                        // without clearing anything.
                        if (!PurchaseValidator.accessible(collectorApp)) {
                            handleDownloadFailure(collectorApp, clear = false)
                        } else {
                            // The update runs once per app: only for DUMMY apps without a custom
                            // console type, and only until the flag is set on success.
                            if (collectorApp.appType == CollectorAppType.DUMMY && collectorApp.customConsoleType == null && !Preferences.didUpdateReferenceDB(collectorApp)) {
                                // The chain is strictly ordered: update the reference DB, mark the
                                // app for refresh, store the flag, refetch content, and only then
                                // open the collector.
                                SessionManager.collectionManager(collectorApp).updateReferenceDB(true) { success ->
                                    if (success) {
                                        SessionManager.markAsNeedingRefresh(collectorApp)
                                        Preferences.setDidUpdateReferenceDB(true, collectorApp)
                                        SessionManager.collectionManager(collectorApp).fetchAndUpdateContent(true, true) {
                                            ActivityCoordinator.openCollector(collectorApp, context)
                                        }
                                    } else {
                                        // This failure dialog is shown directly rather than passed
                                        // to `onDidReceiveMessage`.
                                        PGDialog.ok(context, context.getString(R.string.oops), context.getString(R.string.serviceRetrievalError)).show()
                                    }
                                }
                            } else {
                                // Refreshes first so the overview is current when the user returns
                                // from the collector.
                                onRefreshRequired()
                                ActivityCoordinator.openCollector(collectorApp, context)
                            }
                        }
                    }
                    ConsoleCellViewModel.Status.Downloadable -> {
                        if (!PurchaseValidator.accessible(collectorApp)) {
                            handleDownloadFailure(collectorApp, clear = false)
                        } else {
                            canDownload {
                                // Resets the redownload-covers flag before the base download
                                // begins.
                                Preferences.setRedownloadCovers(false, collectorApp)
                                // Both archives unzip into this same directory. Their temp names
                                // differ by suffix, so the two zips do not collide.
                                val destinationDir = resourceDirectory(collectorApp)
                                DownloadManager.downloadAndUnzip(
                                    url = collectorApp.media.baseResourceUrl,
                                    tempName = collectorApp.identifier + "base.zip",
                                    destination = destinationDir,
                                    onDownloadCreated = {},
                                    onUnzipped = {
                                        if (!Preferences.requestedHiResCovers(collectorApp)) {
                                            // Without a hi-res request the work ends after the
                                            // base archive.
                                            onRefreshRequired()
                                        } else {
                                            // Nesting inside `onUnzipped` makes the extended
                                            // download start only after the base archive is
                                            // unpacked. On success the request flag is cleared and
                                            // the has-hi-res flag is set, so it is not fetched
                                            // again. On failure the default `clear` wipes the
                                            // whole directory, base files included.
                                            DownloadManager.downloadAndUnzip(
                                                url = collectorApp.media.extendedResourceUrl,
                                                tempName = collectorApp.identifier + "extended.zip",
                                                destination = destinationDir,
                                                onDownloadCreated = {},
                                                onUnzipped = {
                                                    Preferences.setRequestedHiResCovers(false, collectorApp)
                                                    Preferences.setHasHiResCovers(true, collectorApp)
                                                    onRefreshRequired()
                                                },
                                                onFailure = {
                                                    handleDownloadFailure(collectorApp)
                                                })
                                        }
                                    },
                                    onFailure = {
                                        handleDownloadFailure(collectorApp)
                                    })
                            }
                        }
                    }
                    ConsoleCellViewModel.Status.Purchasable -> {
                        // Opens the purchase overview scoped to this app, unlike the general
                        // purchase callback, which passes null.
                        ActivityCoordinator.openPurchaseOverview(collectorApp, context)
                    }
                    else -> {}
                }
            },
            { collectorApp ->
                ActivityCoordinator.openEditCustomConsole(context, collectorApp, null)
            },
            { freebie -> PurchaseValidator.setFreebie(freebie) },
            onSelectFavoritesItem,
            onRequestGlobalSearch,
            onRequestGlobalCollection,
            onRequestWidgetsSorting

        )
    }

    /**
     * Builds a display string per metric. For example, Completion with infoText "Consoles" and
     * value 87.4 gives "Consoles - 87%", while GameCount with 12.6 gives "13".
     */
    private fun handleStatusUpdate(status: StatusUpdate) {
        val value = when (status.method) {
            Method.GameCount -> status.value?.roundToInt().toString()
            // A null value is treated as 0.0 before currency conversion.
            Method.Value -> convertAndAddCurrencySymbol(status.value?.toDouble() ?: 0.0)
            Method.Completion -> {
                val name = status.infoText
                val completion = status.value
                // If either the name or the percentage is missing, an empty string is sent.
                if (name != null && completion != null) {
                    name + " - " + completion.roundToInt() + "%"
                } else ""
            }
        }

        // The title is chosen by the same method as the value, so each string pair stays
        // consistent.
        val statusTitle = when(status.method) {
            Method.GameCount -> context.getString(R.string.totalNumberOfGames)
            Method.Value -> context.getString(R.string.totalValue)
            Method.Completion -> context.getString(R.string.averageCompletion)
        }

        onDidChangeStatus(value, statusTitle)
    }

    /**
     * Converts the amount first and then formats it, using a new `ValueModel` for each call.
     */
    private fun convertAndAddCurrencySymbol(value: Double): String {
        val valueModel = ValueModel()
        val convertedValue = valueModel.convert(value = value)
        return valueModel.formattedValue(value = convertedValue)
    }

    /**
     * Only `purchaseInfo` is forwarded, and only when it is non-null; the completion callback is
     * empty.
     */
    fun handlePurchaseResult(purchaseResult: PGBillingManager.PurchaseResult, purchaseInfo: PGBillingManager.PurchaseInfo?) {
        if (purchaseInfo != null) {
            GlobalSessionManager.purchaseDatasource.quickHandlePurchaseResult(purchaseInfo) { }
        }
    }

    fun restorePurchases(billingManager: PGBillingManager, onCompletion: (success: Boolean) -> Unit) {
        // Recomputes the global unlock before restoring, then passes `onCompletion` straight
        // through.
        PurchaseDatasource.updateGlobalUnlock()
        GlobalSessionManager.purchaseDatasource.restorePurchases(billingManager, onCompletion)
    }

    /**
     * Removes cached totals and resets the database version for every available app, then
     * refreshes once after the loop.
     */
    fun clearAppTotals() {
        CollectorAppDatasource.availableApps().forEach { collectorApp ->
            Preferences.removeCollectionTotals(collectorApp)
            Preferences.resetDatabaseVersion(collectorApp)
        }
        onRefreshRequired()
    }

    /**
     * Each tap flips the state; the redraw picks up the new `searchButtonText`.
     */
    fun didTapSearch() {
        searchActive = !searchActive
        onRefreshRequired()
    }

    fun searchButtonText(): String {
        return if (searchActive) context.getString(R.string.iconClose) else context.getString(R.string.iconSearch)
    }

    fun didRequestSearch(searchText: String?) {
        val trimmedSearchText = searchText?.trim()
        // Hidden debug commands typed into the search field
        if (trimmedSearchText?.contains("prefsnodownload", ignoreCase = true) == true) {
            // Creates a resource directory for every app, including apps not shown as available.
            CollectorAppDatasource.allApps.forEach { collectorApp ->
                FileManager.debugCreateResourceDirectory(collectorApp)
            }
        } else if (trimmedSearchText?.contains("prefsupdatereset", ignoreCase = true) == true) {
            // Clears both sync dates for every app.
            CollectorAppDatasource.allApps.forEach { collectorApp ->
                Preferences.clearLastPricingSyncDate(collectorApp)
                Preferences.clearLastContentUpdateDate(collectorApp)
            }
        }

        // The debug checks above do not return, so this check still runs. Whitespace-only input
        // trims to empty, closes search and sends null.
        if (trimmedSearchText.isNullOrEmpty()) {
            searchActive = false
            onSearch(null)
            return
        }

        // The untrimmed text is passed on, not `trimmedSearchText`.
        onSearch(searchText)
    }

    fun updateTotals() {
        // Sets the indicator text and redraws so it appears before the async update starts. The
        // completion clears the text and redraws again.
        activityIndicatorText = context.getString(R.string.updatingPrices)
        onRefreshRequired()
        SessionManager.updateAllContentAndTotals(context, false) {
            activityIndicatorText = null
            onRefreshRequired()
        }
    }
}
