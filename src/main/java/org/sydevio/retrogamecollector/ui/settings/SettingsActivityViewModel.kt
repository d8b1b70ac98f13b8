/*
 * Builds what the settings screen shows: the header text and icon, and an ordered list of section
 * headers and setting rows for the adapter. cellTypes creates fresh SettingViewModel objects on
 * every call. adapter uses it for the first list, and refresh uses it again later so the rows show
 * current values. It also starts a price update through SessionManager's collection manager and
 * turns the result into a dialog.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Context
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppSettings
import org.sydevio.retrogamecollector.util.PGDialog

class SettingsActivityViewModel(val context: Context, val collectorApp: CollectorApp) {
    // Header
    var headerTitle = context.getString(R.string.settings)
    var headerDescription = context.getString(R.string.settingsDescription)
    var headerIcon = IconDrawable(context, FontAwesomeIcons.fa_wrench)
            .colorRes(R.color.clouds)
            .actionBarSize()
    val priceUpdateHeaderText = context.getString(R.string.syncing)

    /**
     * Each case maps to the integer view type that the recycler adapter uses to pick a layout and
     * holder class.
     */
    sealed class CellType() {
        fun viewType(): Int = when (this) {
            is CellType.Setting -> settingCellViewId // must match the view type in the cell holder
            is CellType.Header -> headerViewId // must match the view type in the cell holder
        }

        class Setting(val viewModel: SettingViewModel) : CellType()
        class Header(val title: String) : CellType()

        companion object {
            const val settingCellViewId = 0
            const val headerViewId = 1
        }
    }

    /**
     * This is evaluated once, when the view model is created, so refresh keeps the content type
     * seen at that moment.
     */
    private val showExtendedVariants = collectorApp.settings.prefs_ContentType != CollectorAppSettings.ContentType.Magazine
            && collectorApp.settings.prefs_ContentType != CollectorAppSettings.ContentType.Card

    /**
     * The list has four sections: system wide settings, console specific settings and others. The
     * Wanted and CollectionTabSettings rows appear only when showExtendedVariants is true. That
     * gives 15 cells normally, or 13 for the Magazine or Card content types.
     */
    private fun cellTypes(): List<CellType> {
        val cellTypes = mutableListOf(
            // General
            CellType.Header("System wide settings"),
            CellType.Setting(SettingViewModel(SettingViewModel.Type.Theme, context, collectorApp)),
            CellType.Setting(SettingViewModel(SettingViewModel.Type.BackgroundCounter, context, collectorApp)),
            CellType.Setting(SettingViewModel(SettingViewModel.Type.Currency, context, collectorApp))
        )

        val systemWideViewModels = listOf(
            CellType.Setting(SettingViewModel(SettingViewModel.Type.Cover, context, collectorApp)),
            CellType.Setting(SettingViewModel(SettingViewModel.Type.Ebay, context, collectorApp)),
            CellType.Setting(SettingViewModel(SettingViewModel.Type.Graph, context, collectorApp)),
            CellType.Setting(SettingViewModel(SettingViewModel.Type.Experiments, context, collectorApp))
        )
        cellTypes.addAll(systemWideViewModels)
        cellTypes.add(CellType.Header("Console specific settings"))
        if (showExtendedVariants) cellTypes.add(CellType.Setting(SettingViewModel(SettingViewModel.Type.Wanted, context, collectorApp)))
        if (showExtendedVariants) cellTypes.add(CellType.Setting(SettingViewModel(SettingViewModel.Type.CollectionTabSettings, context, collectorApp)))
        cellTypes.addAll(listOf(
            CellType.Setting(SettingViewModel(SettingViewModel.Type.Exclude, context, collectorApp)),
            CellType.Header("Others"),
            CellType.Setting(SettingViewModel(SettingViewModel.Type.PriceUpdate, context, collectorApp)),
            CellType.Setting(SettingViewModel(SettingViewModel.Type.Maintenance, context, collectorApp))
        ))

        return cellTypes
    }

    // VM lifecycle

    fun adapter(onSelect: (SettingViewModel.Type) -> Unit): SettingsActivityRecyclerAdapter {
        return SettingsActivityRecyclerAdapter(cellTypes(), onSelect)
    }

    /**
     * The whole list is rebuilt, so subtitles that depend on settings changed elsewhere are
     * updated, and a full data set change is reported because no item-level diff is kept.
     */
    fun refresh(adapter: SettingsActivityRecyclerAdapter) {
        adapter.cellTypes = cellTypes()
        adapter.notifyDataSetChanged()
    }

    // Syncing

    fun requestPricingUpdate(onCompletion: (Boolean) -> Unit) {
        // The callback receives a success flag, which priceUpdateAlertFor can turn into the dialog
        // to show.
        SessionManager.collectionManager(collectorApp).fetchAndUpdateContent(true, false, onCompletion)
    }

    /**
     * On success it shows the success title with the price and rarity update message. Otherwise it
     * shows the error title with the service retrieval message.
     */
    fun priceUpdateAlertFor(success: Boolean): PGDialog {
        return if (success) {
            PGDialog.ok(context, context.getString(R.string.success), context.getString(R.string.priceRarityUpdateSuccess))
        }
        else {
            PGDialog.ok(context, context.getString(R.string.error), context.getString(R.string.serviceRetrievalError))
        }
    }
}
