/*
 * Supplies the data behind the "more" screen: value rows per collection category, a gauge of owned
 * against all games, the popular-games address and the child view models for top games and
 * collection history. refresh runs from init and can be called again; it reads per-category info
 * from CollectionValueCalculator, counts game-type items and rebuilds the top-games view model
 * from the Games entry. Without an active session, or when the calculator returns null, refresh
 * changes nothing, so the stored map and counts keep their earlier values. valuesConfig and
 * gaugeConfig only read what refresh stored, so they must be read after it to reflect current
 * data.
 */
package org.sydevio.retrogamecollector.ui.more

import android.content.Context

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.GameMediaType
import org.sydevio.retrogamecollector.model.ReleaseRegion
import org.sydevio.retrogamecollector.ui.components.GeneralDialog
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.viewmodel.CollectionInfoViewModel
import org.sydevio.retrogamecollector.viewmodel.ValueModel

class MoreFragmentViewModel(
    val context: Context,
    val collectorApp: CollectorApp,
) {
    /**
     * Category to calculated info; it stays empty until a refresh succeeds, and then valuesConfig
     * returns an empty map.
     */
    private var collectionInfo = mutableMapOf<ValueInfoType, CollectionInfoViewModel.CollectionInfo>()
    /**
     * Both counts feed gaugeConfig and stay 0 while no session is active.
     */
    private var totalGameCount = 0
    private var totalOwnedCount = 0

    //region - Links
    var topGamesFragmentViewModel = TopGamesFragmentViewModel(null, null, collectorApp = collectorApp)

    /**
     * resetGraph replaces this instance rather than changing it, so callers must read the property
     * again after a reset.
     */
    var collectionHistoryFragmentViewModel: CollectionHistoryFragmentViewModel =
        CollectionHistoryFragmentViewModel(context, collectorApp = collectorApp)

    //endregion - Links

    //region - Descriptions
    val collectionCalculationDialog = PGDialog.ok(
        context,
        context.getString(R.string.info),
        context.getString(R.string.collectionCalculationDescription),
    )
    //endregion - Descriptions

    //region TopGamesFragment
    val popularGamesTitle = context.getString(R.string.popularGames)
    /**
     * Without an active session this returns baseUrl alone, with an empty APP value. With one, an
     * identifier "ABC" in the PAL region gives "...APP=ABC&region=PAL".
     */
    fun popularGamesUrl() = baseUrl +
        if (SessionManager.sessionActive()) collectorApp.identifier + urlRegionSuffix() else ""

    /**
     * The when covers every ReleaseRegion: US adds nothing, and PAL appends urlPALRegionExtension.
     * A new region value will not compile until it gets a branch here.
     */
    private fun urlRegionSuffix() = when (Preferences.region().releaseRegion()) {
        ReleaseRegion.NtscUS -> ""
        ReleaseRegion.PalEurope -> urlPALRegionExtension
    }

    /** Valuelabels and ValueViews */
    fun valuesConfig(): Map<ValueInfoType, CollectionValueView.Config> {
        // A new map is built on each call, with one config for each key currently in
        // collectionInfo.
        val value = mutableMapOf<ValueInfoType, CollectionValueView.Config>()
        for ((key, info1) in collectionInfo) {
            value[key] = CollectionValueView.Config(
                info1.itemCount,
                key.descriptionText(context),
                convertAndAddCurrencySymbol(info1.collectionValue),
            )
        }
        return value
    }

    /** GaugeView Config */
    fun gaugeConfig(): PGGaugeView.PGGaugeConfig = PGGaugeView.PGGaugeConfig(totalOwnedCount, totalGameCount)

    //endregion

    init {
        // Kotlin runs initializers and init blocks in declaration order. This block sits below the
        // fields that refresh writes; moved above them, its results would be overwritten by their
        // initial values.
        refresh()
    }

    //region - Methods
    fun refresh() {
        // The early returns keep the previous state instead of clearing it.
        if (!SessionManager.sessionActive()) return
        val collectionInfo = CollectionValueCalculator.collectionInfo(collectorApp) ?: return
        this.collectionInfo = collectionInfo.toMutableMap()
        // Only items whose isGameMediatype is true are counted in both lists. For example, 40
        // owned out of 500 games gives a gauge of 40 against 500.
        totalGameCount = SessionManager.collectionManager(collectorApp).collection(CollectionType.ALLGAMES)
            .filter { it.isGameMediatype() }.count()
        totalOwnedCount = SessionManager.collectionManager(collectorApp).collection(CollectionType.COLLECTION)
            .filter { it.isGameMediatype() }.count()

        // The same map is passed in, and the completion lambda is empty, so nothing here waits on
        // the totals update.
        CollectionValueCalculator.updateTotals(
            this.collectionInfo,
            collectorApp = collectorApp,
        ) {
        }

        // This is rebuilt on every successful refresh. If there is no Games entry, it receives
        // null for both the rarest and the most valuable item.
        topGamesFragmentViewModel = TopGamesFragmentViewModel(
            this.collectionInfo[ValueInfoType.Games]?.mostRare,
            this.collectionInfo[ValueInfoType.Games]?.mostValuable,
            collectorApp = collectorApp,
        )
    }

    fun resetGraph() {
        collectionHistoryFragmentViewModel = CollectionHistoryFragmentViewModel(context, collectorApp = collectorApp)
    }

    /**
     * The amount is first converted by ValueModel, then formatted with decimals removed.
     */
    private fun convertAndAddCurrencySymbol(amount: Double): String {
        val valueModel = ValueModel()
        return valueModel.formattedValue(value = valueModel.convert(value = amount), removeDecimals = true)
    }

    fun helpDialog(): PGDialog = GeneralDialog.helpDialog(context, collectorApp)

    enum class ValueInfoType {
        All,
        Wanted,
        Games,
        Hardware,
        Consoles,
        Controllers,
        Accessories,
        ;

        // All and Wanted both span every GameMediaType. Hardware is the union of the three
        // single-type categories below it.
        fun mediaTypes() = when (this) {
            All, Wanted -> GameMediaType.values().toList()
            Games -> listOf(GameMediaType.Game, GameMediaType.GameOnly)
            Hardware -> listOf(GameMediaType.Consoles, GameMediaType.Controllers, GameMediaType.Accessories)
            Consoles -> listOf(GameMediaType.Consoles)
            Controllers -> listOf(GameMediaType.Controllers)
            Accessories -> listOf(GameMediaType.Accessories)
        }

        fun descriptionText(context: Context): String = when (this) {
            All -> context.getString(R.string.collector_collection)
            Wanted -> context.getString(R.string.collector_wanted)
            Games -> context.getString(R.string.allGames)
            Hardware -> context.getString(R.string.allHardware)
            Consoles -> context.getString(R.string.consoles)
            Controllers -> context.getString(R.string.controllers)
            Accessories -> context.getString(R.string.accessories)
        }
    }

    /**
     * popularGamesUrl concatenates these two constants with the app identifier.
     */
    companion object {
        const val baseUrl = "https://my.collector-app.example/populargames2.php?APP="
        const val urlPALRegionExtension = "&region=PAL"
    }
    //endregion
}
