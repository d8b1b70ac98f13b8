/*
 * Builds the ordered items for the overview favourites bar: fixed shortcuts for RetroGameDaily,
 * Market and AuctionWatch, one entry per available console, and a trailing edit entry. Building
 * barItems first runs two one-time migrations on the stored favourites. It then takes the bar's
 * content from the stored favourite identifiers, or from a default layout when none are stored.
 * From that result it builds a sorting list (current favourites, then every other candidate) for
 * the edit entry, and turns each content item into a BarItem. handleSortingUpdate stores a new
 * order, which the next construction reads back.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import android.graphics.drawable.Drawable
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.formatted

class OverviewFavoritesBarViewModel(val context: Context, availableConsoles: List<CollectorApp>) {

    /**
     * The kinds of entry the bar can hold; the identifier strings are what Preferences stores as
     * favourites, and Edit has no identifier or name.
     */
    sealed class ContentItem {

        class Market(val context: Context) : ContentItem()
        class RetroGameDaily(val context: Context) : ContentItem()
        class Console(val console: CollectorApp) : ContentItem()
        class Edit(val sortingListItems: List<SortingListItem>) : ContentItem()
        class AuctionWatch(val context: Context) : ContentItem()

        fun identifier() =  when (this) {
            is Market -> marketIdentifier
            is RetroGameDaily -> retroGameDailyIdentifier
            is Console -> console.identifier
            is Edit -> null
            is AuctionWatch -> auctionWatchIdentifier
        }


        fun name(): String? {
            return when (this) {
                is Market -> context.getString(R.string.market)
                is RetroGameDaily -> context.getString(R.string.retroGameDaily)
                is Console -> console.regionalName()
                is Edit -> null
                is AuctionWatch -> context.getString(R.string.auctionWatch)
            }
        }

        /**
         * Marks the three fixed shortcuts as emphasised and consoles as not; the value is passed
         * into each SortingListItem.
         */
        fun emphasised() = when (this) {
            is RetroGameDaily -> true
            is Market, is AuctionWatch -> true
            is Console, is Edit -> false
        }


        companion object {

            /**
             * Turns a stored identifier back into a content item, checking the three fixed
             * identifiers before the console list; an identifier matching no available console
             * gives null, so stale favourites are dropped.
             */
            fun from(identifier: String, availableConsoles: List<CollectorApp>, context: Context): ContentItem? {
                return when (identifier) {
                    retroGameDailyIdentifier -> RetroGameDaily(context)
                    marketIdentifier -> Market(context)
                    auctionWatchIdentifier -> AuctionWatch(context)
                    else -> {
                        availableConsoles.firstOrNull { it.identifier == identifier }?.let { Console(it) }
                    }
                }
            }

        }
    }


    /**
     * View data for one bar slot; progress is the owned-game percentage (0 to 100) and
     * progressColor the colour it is drawn in.
     */
    class BarItem(val icon: Drawable?, val title: String?, val subtitle: String?, val contentItem: ContentItem, val hasBackground: Boolean, val showSelection: Boolean, val progress: Int, val progressColor: Int) {

        companion object {

            /**
             * Fixed shortcuts always get progress 0 with a transparent colour; only consoles carry
             * real progress, and only Edit has no title, background or selection.
             */
            fun from(contentItem: ContentItem, context: Context): BarItem {
                return when (contentItem) {
                    is ContentItem.RetroGameDaily -> {
                        BarItem(
                                context.resources.getDrawable(R.drawable.rgd_icon),
                                contentItem.name(),
                                context.getString(R.string.latestRetroGamingArticles),
                                contentItem,
                                true,
                                true,
                                0,
                                context.resources.getColor(R.color.transparent))
                    }
                    is ContentItem.Market ->  {
                        BarItem(
                                context.resources.getDrawable(R.drawable.market_icon),
                                contentItem.name(),
                                null,
                                contentItem,
                                true,
                                true,
                                0,
                                context.resources.getColor(R.color.transparent)
                        )
                    }
                    is ContentItem.AuctionWatch -> {
                        // The subtitle appears only when the count is above zero: 3 new auctions
                        // gives the xNew text filled with "3", while 0 gives no subtitle.
                        val newAuctions = Preferences.auctionWatchAuctionsSinceLastViewed()
                        val subtitle = if (newAuctions > 0) {
                            formatted(context.getString(R.string.xNew), newAuctions.toString())
                        } else {
                             null
                        }
                        BarItem(
                                context.resources.getDrawable(R.drawable.auctionwatch_icon),
                                contentItem.name(),
                                subtitle,
                                contentItem,
                                true,
                                true,
                                0,
                                context.resources.getColor(R.color.transparent)
                        )
                    }
                    is ContentItem.Console -> {

                        // Declared var because a complete collection replaces the console colour
                        // below.
                        var color = ConsoleColorDatasource.colorFor(contentItem.console, context)
                        // Both counts are the last stored values, with a missing value read as 0.
                        val totalCount = Preferences.lastTotalGameCount(contentItem.console) ?: 0

                        val ownedCount = Preferences.lastOwnedGameCount(contentItem.console) ?: 0
                        // A total of 0 gives progress 0 and avoids dividing by zero; otherwise 37
                        // owned of 50 gives 0.74 × 100 = 74, and toInt truncates, so 49.9 would
                        // show as 49.
                        val progress = if (totalCount > 0) {

                            // If progress is 100%, then use a gold color
                             if (totalCount == ownedCount) {
                                color = context.resources.getColor(R.color.sunflower)
                             }

                            (ownedCount.toDouble() / totalCount.toDouble()).times(100).toInt()
                        } else {
                            0
                        }

                        BarItem(
                                AppIconDatasource().requestIconFor(contentItem.console.identifier, false),
                                contentItem.name(),
                                null,
                                contentItem,
                                true,
                                true,
                                progress,
                                color)
                    }
                    is ContentItem.Edit -> {
                        BarItem(
                                IconDrawable(context, FontAwesomeIcons.fa_pencil_square).colorRes(R.color.clouds),
                                null,
                                null,
                                contentItem,
                                false,
                                false,
                                0,
                                context.resources.getColor(R.color.transparent))
                    }
                }
            }

        }


    }


    /**
     * Computed once at construction; the migrations must run before overviewFavorites is read so
     * that identifiers they add are already in the stored list.
     */
    val barItems: List<BarItem> = run {
        addAuctionWatchIfNeeded()
        addMarketIfNeeded()

        // Starts with every possible item; each item placed in the bar is removed, so what remains
        // are the unselected candidates shown after the favourites in the sorting list.
        val allContentItems = mutableListOf<ContentItem>(
                ContentItem.RetroGameDaily(context),
                ContentItem.AuctionWatch(context),
                ContentItem.Market(context))
        allContentItems.addAll(availableConsoles.map { ContentItem.Console(it) })

        val barItems = mutableListOf<ContentItem>()
        // A stored list, even an empty one, is followed exactly and in order; null means no order
        // has been saved yet, which selects the default layout.
        val overviewFavorites = Preferences.overviewFavorites()
        if (overviewFavorites != null) {

            overviewFavorites.forEach { identifier ->
                val consoleFav = ContentItem.from(identifier, availableConsoles, context)
                if (consoleFav != null) {
                    barItems.add(consoleFav)
                    allContentItems.removeAll { it.identifier() == identifier }
                }
            }


        } else {
            // Default layout: RetroGameDaily unless hidden, then AuctionWatch, then the last
            // opened console, then Market.
            if (!Preferences.hideRetroGameDaily()) {
                barItems.add(ContentItem.RetroGameDaily(context))
                allContentItems.removeAll { it.identifier() == retroGameDailyIdentifier }
            }

            barItems.add(ContentItem.AuctionWatch(context))
            allContentItems.removeAll { it.identifier() == auctionWatchIdentifier }


            val lastOpenedConsoleNoReset = Preferences.lastOpenedConsoleNoReset()
            if (lastOpenedConsoleNoReset != null) {
                // The console is looked up among the remaining candidates, so it is added only if
                // it is still among availableConsoles.
                allContentItems.firstOrNull { it.identifier() == lastOpenedConsoleNoReset }?.let {
                    barItems.add(it)
                    allContentItems.removeAll { it.identifier() == lastOpenedConsoleNoReset }
                }
            }

            barItems.add(ContentItem.Market(context))
            allContentItems.removeAll { it.identifier() == marketIdentifier }

        }

        // The sorting list shows the current favorites first, followed by the remaining items
        val sortingCandidates = mutableListOf<ContentItem>()
        sortingCandidates.addAll(barItems)
        sortingCandidates.addAll(allContentItems)

        val sortingListItems = mutableListOf<SortingListItem>()
        sortingCandidates.forEach {


            val identifier = it.identifier()
            val name = it.name()
            // Entries with no identifier or no name are left out; Edit has neither, so it never
            // lists itself.
            if (identifier != null && name != null) {

                // Selected means the entry is currently in the bar, which for this ordering is
                // exactly the leading part of the list.
                val selected = barItems.any { it.identifier() == identifier }
                val emphasised = it.emphasised()

                SortingListItem(identifier, name, selected, emphasised)
            } else {
                null
            }?.let { sortingListItem ->
                sortingListItems.add(sortingListItem)
            }


        }
        // Edit is always last in the bar and carries the sorting list that an editing screen can
        // reorder.
        barItems.add(ContentItem.Edit(sortingListItems))



        val viewItems = barItems.map { BarItem.Companion.from(it, context) }


        viewItems
    }


    companion object {
        private const val retroGameDailyIdentifier = "RGD"
        private const val auctionWatchIdentifier = "AUCTIONWATCH"
        private const val marketIdentifier = "MARK"


        /**
         * Replaces the stored favourites with the given order; it takes effect the next time
         * barItems is built.
         */
        fun handleSortingUpdate(identifiers: List<String>) {
            Preferences.setOverviewFavorites(identifiers)
        }


        /**
         * One-time migration: the flag is set first, so it runs once even when no favourites are
         * stored; in that case nothing changes because the default layout already includes Market.
         * Otherwise MARK is appended to the end if missing.
         */
        fun addMarketIfNeeded() {
            if (!Preferences.didPerformMarketCheck()) {
                Preferences.setDidPerformMarketCheck(true)

                Preferences.overviewFavorites()?.let { overviewFavorites ->

                    if (overviewFavorites.contains(marketIdentifier)) return

                    val list = overviewFavorites.toMutableList()
                    list.add(marketIdentifier)
                    Preferences.setOverviewFavorites(list)
                }
            }
        }

        fun addAuctionWatchIfNeeded() {
            // Like addMarketIfNeeded, but AUCTIONWATCH goes just before MARK when present, e.g.
            // [A, MARK, B] becomes [A, AUCTIONWATCH, MARK, B]; otherwise it is appended, and since
            // this runs before addMarketIfNeeded, a following Market append lands after it.
            if (!Preferences.didPerformAuctionWatchCheck()) {
                Preferences.setDidPerformAuctionWatchCheck(true)

                Preferences.overviewFavorites()?.let { overviewFavorites ->

                    if (overviewFavorites.contains(auctionWatchIdentifier)) return

                    val list = overviewFavorites.toMutableList()
                    if (list.indexOf(marketIdentifier) != -1) {
                        list.add(list.indexOf(marketIdentifier), auctionWatchIdentifier)
                    } else {
                        list.add(auctionWatchIdentifier)
                    }
                    Preferences.setOverviewFavorites(list)

                }
            }
        }




    }

}
