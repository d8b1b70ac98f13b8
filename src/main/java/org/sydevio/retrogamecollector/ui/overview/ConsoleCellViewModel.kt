/*
 * Builds the display state of one console cell in the overview list: its title, subtitle, action
 * icon, spinner and button flags, and collection stamps. The state comes from the cell's Status,
 * the login flag, stored collection statistics and any download of this console's media that is in
 * progress. The constructor sets starting flags and then calls refresh, which asks DownloadManager
 * for its downloads, rewrites the flags in that callback, and posts the optional completion to the
 * main looper. Tap handlers set a private flag that later refreshes read. loadConsoleImage fetches
 * the icon on an IO coroutine and hands it back on the main thread.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.DownloadManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppType
import org.sydevio.retrogamecollector.model.ReleaseRegion
import org.sydevio.retrogamecollector.ui.components.RoundedIconTextStamp
import org.sydevio.retrogamecollector.viewmodel.ValueModel

class ConsoleCellViewModel(
        val collectorApp: CollectorApp,
        val appIconDatasource: AppIconDatasource,
        val status: Status,
        val context: Context,
        val loggedIn: Boolean,
        val onSelect: (CollectorApp, Status) -> Unit,
        val onEdit: (CollectorApp) -> Unit) {

    /**
     * Picks the title format, the default action icon and whether a tapped cell shows a spinner.
     */
    enum class Status {
        Available,
        Downloadable,
        Purchasable
    }

    /**
     * Computed once when the cell is built; it does not follow later refreshes.
     */
    val statusBarColor = ConsoleColorDatasource.colorFor(collectorApp, context)

    /**
     * Set by didTapActivate and never cleared here; refresh reads it to show the spinner and hide
     * the action button after a tap.
     */
    private var didTapActivate = false

    var isAlternate = false

    fun title(): String {
        return when (status) {
            Status.Available -> collectorApp.regionalName()
            // Purchasable and Downloadable cells show both regional names when they differ, with
            // the current region's name first; for example, with SYSTEMNAME "A" and SYSTEMNAMEPAL
            // "B", PalEurope gives "B / A" and NtscUS gives "A / B".
            Status.Purchasable, Status.Downloadable -> {
                // If system name and system name pal are equal, there's no need for showing both.
                if (collectorApp.settings.prefs_SYSTEMNAME != collectorApp.settings.prefs_SYSTEMNAMEPAL) {
                    when (Preferences.region().releaseRegion()) {
                        ReleaseRegion.PalEurope -> "${collectorApp.settings.prefs_SYSTEMNAMEPAL} / ${collectorApp.settings.prefs_SYSTEMNAME}"
                        ReleaseRegion.NtscUS -> "${collectorApp.settings.prefs_SYSTEMNAME} / ${collectorApp.settings.prefs_SYSTEMNAMEPAL}"
                    }
                } else {
                    collectorApp.settings.prefs_SYSTEMNAME
                }
            }
        }
    }

    /**
     * These fields are rewritten by refresh and read by the cell to draw itself.
     */
    var subtitle: String? = null
    var actionIcon: String? = null
    var showEditButton = false
    var showSpinner = false
    var spinIndefinetly = false
    var showStatContainer = false
    var showActionButton = false

    var spinnerProgress = 0

    var stamps: List<RoundedIconTextStamp.Config> = listOf()

    /**
     * Shows an indefinite spinner state and the action button before refresh runs; refresh then
     * sets the values that match the current downloads.
     */
    init {
        spinIndefinetly = true
        showActionButton = true

        refresh()
    }

    private fun defaultActionIcon(): String {
        return when (status) {
            Status.Available -> context.getString(R.string.iconChevronRight)
            Status.Downloadable -> context.getString(R.string.iconDownload)
            Status.Purchasable -> context.getString(R.string.iconBuy)
        }
    }

    /**
     * The identifier is captured before launching so the later comparisons have a reference value.
     */
    fun loadConsoleImage(onLoad: (Drawable?) -> Unit) {
        val appID = collectorApp.identifier

        GlobalScope.launch(Dispatchers.IO) {
            val drawable = appIconDatasource.requestIconFor(collectorApp.identifier)

            // The app's identifier does not change here; the holder drops an icon that arrives
            // after the cell was reused for another console.
            if (collectorApp.identifier != appID) {
                return@launch
            }

            // The remote icon is asked for only when the local lookup returns null for a DUMMY
            // app; in every other case the local result, null included, goes to onLoad.
            if (drawable == null && collectorApp.appType == CollectorAppType.DUMMY) {
                appIconDatasource.retrieveRemoteIcon(collectorApp.identifier) { icon ->
                    if (collectorApp.identifier == appID) {
                        Handler(Looper.getMainLooper()).post {
                            onLoad(icon)
                        }
                    }
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    onLoad(drawable)
                }
            }
        }
    }

    fun didTapEdit() {
        // Only consoles with a custom type can be edited, the same rule refresh uses for
        // showEditButton.
        if (collectorApp.customConsoleType == null) {
            return
        }

        onEdit(collectorApp)
    }

    fun didTapActivate() {
        when (status) {
            // Only Available cells switch to a spinner right away; the others just pass the tap
            // on.
            Status.Available -> {
                showSpinner = true
                spinIndefinetly = true
                showActionButton = false
            }
            else -> {}
        }

        // The flag is set before onSelect, so any refresh run from onSelect already sees the tap.
        didTapActivate = true

        onSelect(collectorApp, status)
    }

    fun refresh(onRefreshComplete: (() -> Unit)? = null) {
        updateStamps()

        actionIcon = defaultActionIcon()

        DownloadManager.allDownloads {
            var activeDownload: DownloadManager.Downloadable? = null

            // Walks the list from its end and stops at the first entry that is downloading or
            // unzipping one of this console's media URLs, so the last matching entry in the list
            // wins.
            for (download in it.asReversed()) {
                if (download.state == DownloadManager.DownloadState.Downloading || download.state == DownloadManager.DownloadState.Unzipping) {
                    if (collectorApp.media.urls().contains(download.url)) {
                        activeDownload = download
                        break
                    }
                }
            }

            if (activeDownload != null) {
                showSpinner = true
                if (activeDownload.state == DownloadManager.DownloadState.Unzipping) {
                    subtitle = "Extracting data..."
                    spinIndefinetly = true
                    showActionButton = false
                    showStatContainer = false
                } else {
                    // With progress 42 on the base resource URL this reads "Downloading base
                    // resources... (42%)"; any other matching URL is called extended.
                    subtitle = "Downloading ${(if (activeDownload.url == collectorApp.media.baseResourceUrl) "base" else "extended")} resources... (${activeDownload.progress}%)"
                    spinnerProgress = activeDownload.progress
                    spinIndefinetly = false
                    showActionButton = false
                    showStatContainer = false
                }
            }

            if (activeDownload == null) {
                // A custom console seen while logged out asks for a login and uses the globe icon
                // instead of the status icon.
                if (this.collectorApp.customConsoleType != null && !loggedIn) {
                    this.subtitle = context.getString(R.string.loginToAccessCollection)
                    this.showStatContainer = false
                    this.actionIcon = context.getString(R.string.iconGlobe)
                } else {
                    this.subtitle = ""
                    when (status) {
                        Status.Available, Status.Downloadable, Status.Purchasable -> this.showStatContainer = stamps.isNotEmpty()
                    }
                }

                // Purchasable cells never spin; Available and Downloadable cells spin only after a
                // tap.
                showSpinner = (didTapActivate && (status == Status.Downloadable || status == Status.Available))
                spinIndefinetly = true
                showActionButton = !didTapActivate
                showEditButton = (collectorApp.customConsoleType != null)
            }

            // The completion always runs on the main thread, whatever thread the download callback
            // uses.
            Handler(Looper.getMainLooper()).post {
                onRefreshComplete?.invoke()
            }
        }
    }

    private fun updateStamps() {
        val list = mutableListOf<RoundedIconTextStamp.Config>()

        val ownedGames = Preferences.lastOwnedGameCount(collectorApp)
        val totalGames = Preferences.lastTotalGameCount(collectorApp)
        val totalPrice = Preferences.lastTotalCollectionValue(collectorApp)

        // All three stored values must exist and the total must be above zero, which keeps the
        // percentage division away from zero.
        if (ownedGames != null && totalGames != null && totalPrice != null && totalGames > 0) {
            list.add(RoundedIconTextStamp.Config(
                    listOf("$ownedGames / $totalGames", "(${"%.0f".format( ownedGames.toDouble() / totalGames.toDouble() * 100) + "%"})").joinToString(" "),
                    (if (ownedGames == totalGames) FontAwesomeIcons.fa_star else FontAwesomeIcons.fa_diamond).name,
                    if (ownedGames == totalGames) R.color.sunflower else null, true))
            list.add(RoundedIconTextStamp.Config("${convertAndAddCurrencySymbol(totalPrice)}", FontAwesomeIcons.fa_tag.name, null, true))
        }

        this.stamps = list
    }

    /**
     * Converts the stored value with ValueModel and formats the result with its decimals kept.
     */
    private fun convertAndAddCurrencySymbol(value: Double): String {
        val valueModel = ValueModel()
        return valueModel.formattedValue(value = valueModel.convert(value = value), removeDecimals = false)
    }

}
