/*
 * Holds mutable criteria for narrowing a game collection: flags, optional rarity, publisher and
 * list constraints, and search text.
 */
package org.sydevio.retrogamecollector.model

data class CollectionFilter(

    var duplicatesOnly: Boolean = false,
    var forSaleOnly: Boolean = false,
    var gamesWithoutBoxesOnly: Boolean = false,
    var gamesWithoutManualsOnly: Boolean = false,
    var gamesThatOnlyHaveTheBox: Boolean = false,

    var minimumRarity: Int? = null,
    var publisher: String? = null,
    var listId: Int? = null,
    var inverseListId: Int? = null,

    var searchTerm: String? = null,
    var searchTerms: List<String> = listOf()
) {

    /**
     * Search fields are not checked, so a filter holding only a search term counts as inactive.
     */
    fun isActive(): Boolean
        = duplicatesOnly || forSaleOnly || gamesWithoutBoxesOnly || gamesWithoutManualsOnly ||
                gamesThatOnlyHaveTheBox || minimumRarity != null || publisher != null || listId != null ||
                inverseListId != null
}
