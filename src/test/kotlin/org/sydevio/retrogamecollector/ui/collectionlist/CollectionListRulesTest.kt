/*
 * Builds CollectionListViewModel instances over the sample console's all-games collection and
 * checks the game order, section headers, scrubber indexes and filtering they produce. Sort method
 * and direction are kept in Preferences, so sorted() writes both before each model is built. Every
 * test changes games, quantities and lists through one shared collection manager. model() then
 * reads the collection anew, and the session is ended after each test.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.Preferences.CollectionSortMethod
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectionFilter
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppType
import org.sydevio.retrogamecollector.model.GameMediaType
import org.sydevio.retrogamecollector.model.GameQuantity.Item
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.ui.collectionlist.CollectionListViewModel.CellType

/** The sorting and filtering rules of a console's list (CollectionListViewModel) over AMI's six sample games. */
@RunWith(RobolectricTestRunner::class)
class CollectionListRulesTest {
    private val ami = CollectorApp.from(CollectorAppType.AMI)
    /**
     * Games added or changed through this manager are what model() sees, because model() fetches
     * the ALLGAMES collection again on every call.
     */
    private val manager = SessionManager.collectionManager(ami)

    /**
     * Ends the collector-app session after every test, so a game, quantity or list written in one
     * test isn't there at the start of the next.
     */
    @After
    fun tearDown() = SessionManager.endCollectorAppSession(true)

    /**
     * Each call builds a new view model, so it picks up the sort preferences and collection
     * contents of that moment. Only the filter varies; the default empty CollectionFilter lists
     * all games, as the sorting test shows.
     */
    private fun model(filter: CollectionFilter = CollectionFilter()) = CollectionListViewModel(manager.collection(CollectionType.ALLGAMES),
        CollectionType.ALLGAMES, RuntimeEnvironment.getApplication(), filter, CollectionListViewModel.Visualisation.ListView, collectorApp = ami)

    /**
     * The hard cast also checks that gameOnlyCellTypes returns only GAME cells: any other cell
     * throws ClassCastException here.
     */
    private fun CollectionListViewModel.names() = gameOnlyCellTypes().map { (it as CellType.GAME).viewModel.title }
    /**
     * The as? cast gives null for every non-header cell and mapNotNull drops it, leaving the
     * header titles in display order.
     */
    private fun CollectionListViewModel.headers() = allCellTypes().mapNotNull { (it as? CellType.HEADER)?.title }

    /**
     * Both preferences are written on every call, with descending false by default, so a
     * descending order set by an earlier call can't carry over into the next model.
     */
    private fun sorted(method: CollectionSortMethod, descending: Boolean = false): CollectionListViewModel {
        Preferences.setCollectionSortMethod(CollectionType.ALLGAMES, method)
        Preferences.setCollectionSortDescending(CollectionType.ALLGAMES, descending)
        return model()
    }

    @Test
    fun sortingGroupsTheListAndTheScrubberPointsAtEachGroup() {
        // This game has no sort key for date or rating, so it shows where such games land: last in
        // both sorts, as the assertions below check.
        manager.addCustomGame("Display Stand", "Nintendo", GameMediaType.Game) // no release date, no rarity
        with(sorted(CollectionSortMethod.ReleaseDate)) { // undated games close the list under "?"
            assertEquals(listOf("Castle Quest", "Star Runner", "Puzzle Blocks", "Turbo Racing", "Space Defender", "Jungle Trek", "Display Stand"), names())
            assertEquals(listOf("1986", "1987", "1988", "1989", "1990", "1991", "?"), headers())
            // Index names are the last two digits of the header year, e.g. header 1986 gives index
            // 86, while the "?" group keeps "?" as its name.
            assertEquals(listOf("86", "87", "88", "89", "90", "91", "?"), indexes.map { it.name })
        }
        with(sorted(CollectionSortMethod.Rating, descending = true)) {
            // Descending rating puts the undated custom game last because it has no rarity.
            assertEquals(listOf("Space Defender", "Star Runner", "Turbo Racing", "Castle Quest", "Jungle Trek", "Puzzle Blocks", "Display Stand"), names())
            // Each game here has its own rarity, so there is one index per game, from 8 down to 0
            // for the game without rarity.
            assertEquals(listOf("8", "6", "5", "4", "3", "2", "0"), indexes.map { it.name })
        }
        with(sorted(CollectionSortMethod.PublisherAmountOfGames, descending = true)) { // equal counts share one index
            // Headers carry the publisher's game count; the three publishers with 2 games come
            // before the custom game's publisher with 1.
            assertEquals(listOf("Sample Soft (2)", "Example Arts (2)", "Demo Games (2)", "Nintendo (1)"), headers())
            // Three headers share the count 2, so they collapse to one "2" index: here four
            // headers give two indexes.
            assertEquals(listOf("2", "1"), indexes.map { it.name })
        }
        with(sorted(CollectionSortMethod.Series)) { // no series list: by name
            // Without series data the games are grouped by the first letter of their name: seven
            // games give six headers, because two titles start with S.
            assertEquals(listOf("C", "D", "J", "P", "S", "T"), headers())
        }
        // Every index's tag must point at a header cell, so a scrubber jump lands at the start of
        // a group; the method name is the assertion message, to show which sort failed.
        CollectionSortMethod.values().forEach { method ->
            val model = sorted(method)
            assertTrue("$method", model.indexes.all { model.cellTypeAt(it.tag) is CellType.HEADER })
        }
    }

    @Test
    fun filtersAndSearchNarrowTheList() {
        // Game 1 gets two game copies (a duplicate), game 3 only a box, and game 5 both a game and
        // a box; the filter assertions below follow from these quantities.
        manager.gameWith(1)!!.setQuantity(GameRegion.Default, Item.Game, 2)
        manager.gameWith(3)!!.setQuantity(GameRegion.Default, Item.Box, 1)
        manager.gameWith(5)!!.run { setQuantity(GameRegion.Default, Item.Game, 1); setQuantity(GameRegion.Default, Item.Box, 1) }
        manager.addNewGameList("Favourites")
        val favourites = manager.lists.single { it.name == "Favourites" }.listId
        manager.addGameToList(favourites, manager.gameWith(6)!!)

        assertEquals(listOf("Castle Quest"), model(CollectionFilter(duplicatesOnly = true)).names())
        assertEquals(listOf("Puzzle Blocks"), model(CollectionFilter(gamesThatOnlyHaveTheBox = true)).names())
        // The box-only game and the game that has both items drop out, while games with no
        // quantity at all stay in, so four of the six remain, in name order.
        assertEquals(listOf("Castle Quest", "Jungle Trek", "Star Runner", "Turbo Racing"), model(CollectionFilter(gamesWithoutBoxesOnly = true)).names())
        // The minimum is inclusive: 6 keeps the games rated 8 and 6 in the rating order above.
        assertEquals(listOf("Space Defender", "Star Runner"), model(CollectionFilter(minimumRarity = 6)).names())
        assertEquals(listOf("Puzzle Blocks", "Turbo Racing"), model(CollectionFilter(publisher = "Demo Games")).names())
        assertEquals(listOf("Jungle Trek"), model(CollectionFilter(listId = favourites)).names())
        // The inverse of a one-game list leaves the other five of the six games.
        assertEquals(5, model(CollectionFilter(inverseListId = favourites)).names().size)

        // a search needs every term somewhere in the name and sets the other criteria aside
        SessionManager.setupWith(ami) {}
        val search = model(CollectionFilter(duplicatesOnly = true))
        // The doubled space yields no extra term, so the query is "run" and "st". Only one title
        // contains both, matching "Star" and "Runner" despite their capitals, even though the
        // duplicates filter alone would exclude that game.
        search.didRequestSearch("run  st")
        assertEquals(listOf("Star Runner"), search.names())
        // A blank query has no terms, so the search is dropped and the duplicates filter given at
        // construction applies again, leaving the one duplicated game.
        search.didRequestSearch(" ")
        assertEquals(listOf("Castle Quest"), search.names())
    }
}
