/*
 * Builds a one-line collection summary by joining counts of consoles, owned games and wanted
 * games, taken from the available apps, stored per-app owned totals and an asynchronously fetched
 * wanted count. The text is first built in init with wanted treated as zero, then rebuilt and
 * reported through onUpdate when the count arrives.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import java.text.NumberFormat
import java.util.Locale
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.datasource.CollectorAppDatasource
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.ui.globallist.GlobalGameDatasource

class GlobalShortcutsViewModel(val context: Context) {

    private val apps = CollectorAppDatasource.availableApps()
    private var wantedCount: Int? = null
    var text = ""
    private val consoles = apps.size
    /**
     * Owned totals come from stored per-app values, and an app without one counts as zero.
     */
    private val owned = apps.sumOf { Preferences.lastOwnedGameCount(it) ?: 0 }
    var onUpdate: (() -> Unit)? = null

    init {
        GlobalGameDatasource.gameCount(apps, CollectionType.WANTED) { count ->
            count?.let { c ->
                wantedCount = c
                updateText()
                onUpdate?.invoke()
            }
        }
        if (Preferences.OneTimeCorrection.FaultyAppTotals2209.isNeeded()) {
            // Marked as handled before the totals update runs, so the correction is attempted only
            // once.
            Preferences.OneTimeCorrection.FaultyAppTotals2209.markAsHandled()
            GlobalGameDatasource.updateAppTotals(apps)
        }
        updateText()
    }

    private fun formatNumber(value: Int): String = NumberFormat.getInstance().format(value)

    private fun updateText() {
        val wanted = wantedCount ?: 0

        // A single console is left out, as are zero owned or zero wanted games; for example, 1
        // app, 0 owned and 4 wanted leaves only the wanted part.
        val consoleString = if (consoles > 1)
            "${formatNumber(consoles)} ${context.getString(R.string.consoles).lowercase(Locale.ROOT)}"
        else null

        val ownedString = if (owned >= 1)
            "${formatNumber(owned)} ${context.getString(R.string.games).lowercase(Locale.ROOT)}"
        else null

        val wantedString = if (wanted >= 1)
            "${formatNumber(wanted)} ${context.getString(R.string.collector_wanted).lowercase(Locale.ROOT)}"
        else null

        text = listOfNotNull(consoleString, ownedString, wantedString).joinToString(", ")
    }
}
