/*
 * Feeds one overview widget row from one of three sources, chosen by mode, and converts every
 * answer into AuctionListing values for an AuctionsAdapter. The request starts in init, so owners
 * read adapter and set onUpdate only after construction. A reply that arrives before onUpdate is
 * set still fills adapter, so owners can check it directly. listingFrom converts market products
 * into listings, priced in the default currency where the market has a price for it.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.MarketItem
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGAuctionsRequest
import org.sydevio.retrogamecollector.services.PGMarketRequest
import org.sydevio.retrogamecollector.ui.gamedetail.AuctionListing
import org.sydevio.retrogamecollector.ui.gamedetail.AuctionsAdapter
import org.sydevio.retrogamecollector.util.uniqueWordsOnly
import org.sydevio.retrogamecollector.viewmodel.AuctionWatchCommunicator

/**
 * A row of listings in a widget: the auctions found for the Auction Watch search terms, the market
 * products, or the auctions for one random wanted game of collectorApp. The request starts at
 * construction; adapter stays null until it answers (a failed request gives an empty row), and
 * onUpdate is called then.
 */
class AuctionWatchWidgetViewModel(val context: Context, val mode: Mode, val collectorApp: CollectorApp?) {

    enum class Mode {
        AuctionWatch,
        Market,
        WantedAuctions
    }

    var adapter: AuctionsAdapter? = null
    /**
     * Called after each new adapter. While it is null, the new adapter is only stored.
     */
    var onUpdate: (() -> Unit)? = null

    // The wanted game whose auctions are shown (WantedAuctions only)
    private val wantedGame: Game? = collectorApp?.let {
        // The game is drawn once, before init runs, because property initializers and init run in
        // declaration order. An empty wanted list or a missing collectorApp leaves it null.
        SessionManager.collectionManager(it).collection(CollectionType.WANTED).randomOrNull()
    }

    fun title(): String {
        return when (mode) {
            Mode.AuctionWatch -> context.getString(R.string.auctionWatch)
            Mode.Market -> context.getString(R.string.market)
            // Without a wanted game, the title is just the auctions label.
            Mode.WantedAuctions -> wantedGame?.let { context.getString(R.string.auctions) + ": " + it.name }
                ?: context.getString(R.string.auctions)
        }
    }

    init {
        when (mode) {
            // The auctions for the search terms arrive through AuctionWatchCommunicator, and only
            // the auction list of its reply is used.
            Mode.AuctionWatch -> AuctionWatchCommunicator.updateSearchTermsOnline { _, auctions ->
                didReceive(auctions, context.getString(R.string.auctionWatch))
            }
            // Market categories are flattened into one row of products. A failed call still
            // produces an empty row.
            Mode.Market -> NetworkCaller.call(PGMarketRequest(), GlobalSessionManager.httpClient, { categories ->
                didReceive(categories.flatMap { it.products }.map { listingFrom(it) }, context.getString(R.string.market))
            }, onError = { didReceive(emptyList(), context.getString(R.string.market)) }, cache = true)
            Mode.WantedAuctions -> {
                val app = collectorApp
                val game = wantedGame
                // With no console or no wanted game, no request is made, so adapter stays null and
                // onUpdate is never called.
                if (app != null && game != null) {
                    // This text is both the query sent with the region and the search term on the
                    // more-auctions tile.
                    val name = "${app.searchName()} ${game.name}".uniqueWordsOnly()
                    NetworkCaller.call(PGAuctionsRequest(Preferences.region().toString(), name), GlobalSessionManager.httpClient, { auctions ->
                        didReceive(auctions, name)
                    }, onError = { didReceive(emptyList(), name) })
                }
            }
        }
    }

    private fun didReceive(listings: List<AuctionListing>, name: String) {
        // Each reply builds a new adapter with no thumbnail, so listings without an image show
        // none.
        adapter = AuctionsAdapter(context, listings, name, context.getString(R.string.findMore), null)
        onUpdate?.invoke()
    }

    /**
     * A market product shown as a listing, priced in the default currency where the market has a
     * price for it, otherwise in US dollars.
     */
    private fun listingFrom(item: MarketItem): AuctionListing {
        val currency = GlobalSessionManager.currencyManager.defaultCurrency().name
        // Example: a default currency of EUR with priceEUR "12.99" gives 12.99 EUR. If priceEUR is
        // empty, or the default is USD or any code not listed here, priceUSD is used with "USD".
        val price = when (currency) {
            "GBP" -> item.priceGBP
            "EUR" -> item.priceEUR
            "CAD" -> item.priceCAD
            "AUD" -> item.priceAUD
            else -> null
        }?.takeIf { it.isNotEmpty() }
        return if (price != null) {
            // Market items get an addedOn of 0, and a price string that does not parse becomes
            // 0.0.
            AuctionListing(item.title, price.toDoubleOrNull() ?: 0.0, currency, item.imageUrl, item.productUrl, 0)
        } else {
            AuctionListing(item.title, item.priceUSD.toDoubleOrNull() ?: 0.0, "USD", item.imageUrl, item.productUrl, 0)
        }
    }
}
