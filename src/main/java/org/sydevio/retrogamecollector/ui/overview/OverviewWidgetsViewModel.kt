/*
 * Builds the ordered list of widget view models shown on the overview screen or on the All Games
 * and Wanted tabs, plus the list used to reorder and toggle them. Construction first finds widgets
 * available in the current mode that were never seen and forces minimized state on those that
 * default to it. It then resolves the order: the stored order in Overview, a fixed per-mode set
 * otherwise. Each remaining identifier is marked seen and turned into a WidgetItem. Seen flags,
 * minimized flags and the widget order all live in Preferences, keyed by rawValue and shared with
 * the companion helpers.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.EnumCompanion

/**
 * mode decides which widgets are available and where they sit; collectorApp is only read by the
 * RecentlyAdded and Auctions branches, which yield no item when it is null.
 */
class OverviewWidgetsViewModel(
    val context: Context,
    val mode: OverviewWidgetsViewModel.Mode,
    val appIconDatasource: AppIconDatasource,
    val collectorApp: CollectorApp?
) {
  // MARK: Modes

  enum class Mode {
    Overview,
    AllGamesTab,
    WantedTab;

    /**
     * Overview widgets sit at the top and both tabs place them at the bottom, which selects the
     * icon pair in Position.
     */
    fun position(): OverviewWidgetsViewModel.Position {
      return when (this) {
        Overview -> OverviewWidgetsViewModel.Position.Top
        AllGamesTab,
        WantedTab,
        -> OverviewWidgetsViewModel.Position.Bottom
      }
    }
  }

  // MARK: Position

  enum class Position {
    Top,
    Bottom;

    /**
     * iconCollapse and iconOpen mirror each other: Top collapses with the minimize icon and opens
     * with maximize, Bottom the reverse.
     */
    fun iconCollapse(context: Context): String {
      return when (this) {
        Top -> context.getString(R.string.iconMinimize)
        Bottom -> context.getString(R.string.iconMaximize)
      }
    }

    fun iconOpen(context: Context): String {
      return when (this) {
        Top -> context.getString(R.string.iconMaximize)
        Bottom -> context.getString(R.string.iconMinimize)
      }
    }
  }

  // MARK: WidgetIdentifier

  enum class WidgetIdentifier(val rawValue: Int) {
    /**
     * rawValue is the key for seen flags, minimized flags, the stored order and sorting keys, so
     * renumbering would remap already stored preferences.
     */
    GameSpotlight(0),
    RetroGameDaily(1),
    AuctionWatch(2),
    RecentlyAdded(3),
    Auctions(4),
    Market(5);

    fun name(context: Context): String {
      return when (this) {
        GameSpotlight -> context.getString(R.string.spotlight)
        RetroGameDaily -> context.getString(R.string.retroGameDaily)
        AuctionWatch -> context.getString(R.string.auctionWatch)
        RecentlyAdded -> context.getString(R.string.recentlyAdded)
        Auctions -> context.getString(R.string.auctions)
        Market -> context.getString(R.string.market)
      }
    }

    /**
     * Reads and writes a per-widget flag in Preferences keyed by rawValue; init sets it for every
     * widget it builds an item for.
     */
    fun wasSeen(): Boolean {
      return Preferences.widgetSeen(rawValue)
    }

    fun markAsSeen() {
      Preferences.setWidgetSeen(rawValue)
    }

    /**
     * Returns false for every identifier.
     */
    fun configurable(): Boolean {
      return when (this) {
        GameSpotlight -> false
        RetroGameDaily -> false
        AuctionWatch -> false
        RecentlyAdded -> false
        Auctions -> false
        Market -> false
      }
    }

    /**
     * Only consulted in init for widgets not yet seen, so a state the user later changes is not
     * reset.
     */
    fun minimizedByDefault(): Boolean {
      return when (this) {
        GameSpotlight -> false
        RetroGameDaily -> true
        AuctionWatch -> true
        RecentlyAdded -> false
        Auctions -> false
        Market -> false
      }
    }

    /**
     * Overview offers GameSpotlight, RetroGameDaily and AuctionWatch; AllGamesTab offers only
     * RecentlyAdded; WantedTab only Auctions; Market is offered in no mode.
     */
    fun availableInMode(mode: OverviewWidgetsViewModel.Mode): Boolean {
      return when (mode) {
        Mode.Overview -> when (this) {
          GameSpotlight -> true
          RetroGameDaily -> true
          AuctionWatch -> true
          RecentlyAdded -> false
          Auctions -> false
          Market -> false
        }
        Mode.AllGamesTab -> when (this) {
          GameSpotlight -> false
          RetroGameDaily -> false
          AuctionWatch -> false
          RecentlyAdded -> true
          Auctions -> false
          Market -> false
        }
        Mode.WantedTab -> when (this) {
          GameSpotlight -> false
          RetroGameDaily -> false
          AuctionWatch -> false
          RecentlyAdded -> false
          Auctions -> true
          Market -> false
        }
      }
    }

    /**
     * Maps each rawValue to its constant; init uses fromValue to turn stored order strings back
     * into identifiers.
     */
    companion object : EnumCompanion<Int, WidgetIdentifier>(
      values().associateBy(WidgetIdentifier::rawValue)
    )
  }

  // MARK: Internal

  companion object {
    /**
     * Static so widget views can read and store the minimized state without a view model instance.
     */
    fun minimized(identifier: WidgetIdentifier): Boolean {
      return Preferences.overviewWidgetMinimized(identifier.rawValue)
    }

    fun updateMinimized(
      minimized: Boolean,
      identifier: WidgetIdentifier
    ) {
      Preferences.setOverviewWidgetMinimized(identifier.rawValue, minimized)
    }

    /**
     * Stores the keys as given; they are expected to be the rawValue strings produced by
     * sortingItems.
     */
    fun handleSortingUpdate(widgetIdentifiers: List<String>) {
      Preferences.setOverviewWidgets(widgetIdentifiers)
    }
  }

  val widgetItems: List<OverviewWidgetsViewModel.WidgetItem>

  fun showWidgetsConfigButton(): Boolean {
    return when (mode) {
      Mode.Overview -> true
      else -> false
    }
  }

  /**
   * Example in Overview with items RetroGameDaily then GameSpotlight: the shown list is [1, 0],
   * the available extras leave only AuctionWatch, so the result is keys "1" and "0" active
   * followed by "2" inactive.
   */
  fun sortingItems(): List<SortingListItem> {
    val gameViewIdentifiers = widgetItems.map { it.viewIdentifier }.distinct()

    // shown widgets first, then the remaining ones available in this mode
    val allIdentifiers =
      gameViewIdentifiers + WidgetIdentifier.values().filter {
        it.availableInMode(mode = mode)
      }.filter {
        !gameViewIdentifiers.contains(element = it)
      }.distinct()

    return allIdentifiers.map { widgetIdentifier ->
      SortingListItem(
        key = widgetIdentifier.rawValue.toString(),
        name = widgetIdentifier.name(context),
        active = gameViewIdentifiers.contains(element = widgetIdentifier),
        emphasised = true
      )
    }
  }

  /**
   * Auctions and Market reuse AuctionWatchWidgetViewModel; the difference lies in the mode each is
   * created with below.
   */
  sealed class WidgetItem(val viewIdentifier: WidgetIdentifier) {
    class GameSpotlight(val viewModel: GameSpotlightWidgetViewModel) :
        WidgetItem(WidgetIdentifier.GameSpotlight)

    class RetroGameDaily(val viewModel: RetroGameDailyWidgetViewModel) :
        WidgetItem(WidgetIdentifier.RetroGameDaily)

    class AuctionWatch(val viewModel: AuctionWatchWidgetViewModel) :
        WidgetItem(WidgetIdentifier.AuctionWatch)

    class RecentlyAdded(val viewModel: RecentlyAddedWidgetViewModel) :
        WidgetItem(WidgetIdentifier.RecentlyAdded)

    class Auctions(val viewModel: AuctionWatchWidgetViewModel) :
        WidgetItem(WidgetIdentifier.Auctions)

    class Market(val viewModel: AuctionWatchWidgetViewModel) : WidgetItem(WidgetIdentifier.Market)
  }

  init {
    // Computed before any markAsSeen call below, so it reflects the state from earlier sessions.
    val unseenIdentifiers =
      WidgetIdentifier.values().filter { it.availableInMode(mode = mode) }.filter { !it.wasSeen() }
    // Must run before the loop marks widgets seen, otherwise a default-minimized widget would
    // never get its initial state.
    unseenIdentifiers.filter { it.minimizedByDefault() }.forEach { updateMinimized(minimized = true, identifier = it) }

    val widgetIdentifiers = when (mode) {
      Mode.Overview -> {
        // order
        val orderedIdentifiers =
          Preferences.overviewWidgets()?.mapNotNull { it.toIntOrNull()?.let { value -> WidgetIdentifier.fromValue(value) } }
            ?: WidgetIdentifier.values().toList()
        // Unseen widgets go after the stored order. Example: stored ["2", "x", "0"] with
        // RetroGameDaily unseen gives AuctionWatch, GameSpotlight, RetroGameDaily.
        orderedIdentifiers + unseenIdentifiers
      }
      else -> {
        WidgetIdentifier.values().filter { it.availableInMode(mode = mode) }
      }
    }

    // Persists the order so newly shown widgets keep their appended place on later launches; the
    // list is written before distinct is applied.
    if (mode == Mode.Overview && unseenIdentifiers.isNotEmpty()) {
      Preferences.setOverviewWidgets(widgetIdentifiers.map { it.rawValue.toString() })
    }

    // distinct keeps the first occurrence of a repeated identifier; Market is removed before
    // markAsSeen, so its seen flag is never set here.
    widgetItems = widgetIdentifiers.distinct().filter {
      it != WidgetIdentifier.Market
    }.mapNotNull { widgetIdentifier ->
      widgetIdentifier.markAsSeen()

      when (widgetIdentifier) {
        WidgetIdentifier.GameSpotlight -> {
          // Cached view models live in SessionManager across instances, so a widget's loaded state
          // survives recreating this view model; the cast expects the cache to hold this type.
          val viewModel =
            SessionManager.gameSpotlightCache.content as GameSpotlightWidgetViewModel?
          if (viewModel != null) {
            WidgetItem.GameSpotlight(viewModel = viewModel)
          }
          // first time
          else {
            GameSpotlightWidgetViewModel(
              context = context,
              appIconDatasource = appIconDatasource
            ).run {
              // The first instance is stored so later constructions take the cached branch.
              SessionManager.gameSpotlightCache.content = this
              WidgetItem.GameSpotlight(viewModel = this)
            }
          }
        }
        WidgetIdentifier.RetroGameDaily -> {
          val viewModel =
            SessionManager.rgdWidgetCache.content as RetroGameDailyWidgetViewModel?
          if (viewModel != null) {
            WidgetItem.RetroGameDaily(viewModel = viewModel)
          }
          // first time
          else {
            RetroGameDailyWidgetViewModel(context = context).run {
              SessionManager.rgdWidgetCache.content = this
              WidgetItem.RetroGameDaily(viewModel = this)
            }
          }
        }
        WidgetIdentifier.Market -> {
          val viewModel =
            SessionManager.marketWidgetCache.content as AuctionWatchWidgetViewModel?
          if (viewModel != null) {
            WidgetItem.Market(viewModel = viewModel)
          }
          // first time
          else {
            AuctionWatchWidgetViewModel(
              context = context,
              mode = AuctionWatchWidgetViewModel.Mode.Market,
              collectorApp = null
            ).run {
              SessionManager.marketWidgetCache.content = this
              WidgetItem.Market(
                viewModel = this
              )
            }
          }
        }
        WidgetIdentifier.AuctionWatch -> {
          val viewModel =
            SessionManager.auctionWatchWidgetCache.content as AuctionWatchWidgetViewModel?
          if (viewModel != null) {
            WidgetItem.AuctionWatch(viewModel = viewModel)
          }
          // first time
          else {
            AuctionWatchWidgetViewModel(
              context = context,
              mode = AuctionWatchWidgetViewModel.Mode.AuctionWatch,
              collectorApp = null
            ).run {
              SessionManager.auctionWatchWidgetCache.content = this
              WidgetItem.AuctionWatch(
                viewModel = this
              )
            }
          }
        }
        WidgetIdentifier.RecentlyAdded -> {
          // Returning null here makes mapNotNull drop the widget when there is no app or the app
          // is not supported.
          if (collectorApp != null) {
            if (RecentlyAddedWidgetViewModel.supported(app = collectorApp)) {
              val viewModel = RecentlyAddedWidgetViewModel(
                context = context,
                app = collectorApp
              )
              WidgetItem.RecentlyAdded(viewModel = viewModel)
            } else null
          } else null
        }
        WidgetIdentifier.Auctions -> {
          if (collectorApp != null) {
            // A wanted-auctions widget appears only if the collector's wanted collection has
            // entries, and it is built fresh each time rather than cached.
            val wantedGames = SessionManager.collectionManager(collector = collectorApp)
              .collection(type = CollectionType.WANTED)
            if (!wantedGames.isEmpty()) {
              WidgetItem.Auctions(
                viewModel = AuctionWatchWidgetViewModel(
                  context = context,
                  mode = AuctionWatchWidgetViewModel.Mode.WantedAuctions,
                  collectorApp = collectorApp
                )
              )
            } else null
          } else null
        }
      }
    }
  }
}
