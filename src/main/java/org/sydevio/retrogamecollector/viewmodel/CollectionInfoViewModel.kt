/*
 * Summarises a list of games as a count, a summed owned value, the highest-rated game and the
 * highest-valued game. One overload keeps only the games whose media type is in a given list, then
 * passes them to the other overload. That overload prices each game through GamePricingViewModel,
 * using either its default owned value or, when wantedPricing is set, flags taken from the stored
 * wanted-pricing basis. Every game adds to the count and the value, but only games passing
 * isGameMediatype() can become the rarest or the most valuable.
 */
package org.sydevio.retrogamecollector.viewmodel

import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameMediaType

class CollectionInfoViewModel {
    data class CollectionInfo (
        val itemCount : Int,
        val collectionValue : Double,
        val mostRare : Game?,
        val mostValuable : Game?)

    companion object {
        fun collectionInfoFrom(collection: List<Game>, mediaTypes: List<GameMediaType>, app: CollectorApp, wantedPricing : Boolean = false): CollectionInfo {
            // An empty mediaTypes list leaves this empty, giving a count of 0, a value of 0.0 and
            // both games null.
            val filteredGames = ArrayList<Game>()

            collection.forEach { game ->
                if (mediaTypes.contains(game.mediaType)) {
                    filteredGames.add(game)
                }
            }

            return collectionInfoFrom(filteredGames, app, wantedPricing)
        }

        /**
         * itemCount is the full size of collection, so it includes items that are not of a game
         * media type.
         */
        fun collectionInfoFrom(collection: List<Game>, app: CollectorApp, wantedPricing : Boolean = false): CollectionInfo {
            var value = 0.0
            var rarest : Game? = null
            var mostValuable : Game? = null

            if (wantedPricing) {
                val pricingbasis = Preferences.wantedPricingBasis(app)
                var includeGame = false
                var includeManual = false
                var includeBox = false
                var includeSealed = false

                // each pricing basis includes the elements of the smaller ones
                when (pricingbasis) {
                    // The chosen basis becomes four 1-or-0 arguments to ownedValue; an unmatched
                    // basis leaves all four at 0.
                    Preferences.CollectionElement.Game -> {
                        includeGame = true
                    }
                    Preferences.CollectionElement.GameAndManual -> {
                        includeGame = true
                        includeManual = true
                    }
                    Preferences.CollectionElement.GameManualAndBox -> {
                        includeGame = true
                        includeManual = true
                        includeBox = true
                    }
                    Preferences.CollectionElement.GameManualAndBoxSealed -> {
                        includeGame = true
                        includeManual = true
                        includeBox = true
                        includeSealed = true
                    }
                    else -> {}
                }

                // Starting at -1.0 lets the first qualifying game win even when its value is 0.0;
                // the strict comparison keeps the earlier game on ties.
                var highestValue = -1.0

                collection.forEach { game ->
                    val model = GamePricingViewModel(game, app)
                    val ownedValue = model.ownedValue(true, if (includeGame) 1 else 0, if (includeManual) 1 else 0, if (includeBox) 1 else 0, if (includeSealed) 1 else 0, true)
                    value += ownedValue
                    if (game.isGameMediatype()) {
                        // With no rarest yet, the rating is compared with -1; ratings 3, 5, 5 pick
                        // the second game, because a tie does not replace it.
                        if (game.rating > rarest?.rating ?: -1) {
                            rarest = game
                        }
                        if (ownedValue > highestValue) {
                            mostValuable = game
                            highestValue = ownedValue
                        }
                    }
                }
            } else {
                // Same selection as the wanted branch, but it uses the default ownedValue() with
                // no basis flags.
                var highestValue = -1.0

                collection.forEach { game ->
                    val model = GamePricingViewModel(game, app)
                    val ownedValue = model.ownedValue()
                    value += ownedValue
                    if (game.isGameMediatype()) {
                        if (game.rating > rarest?.rating ?: -1) {
                            rarest = game
                        }
                        if (ownedValue > highestValue) {
                            mostValuable = game
                            highestValue = ownedValue
                        }
                    }
                }
            }

            return CollectionInfo(collection.count(), value, rarest, mostValuable)
        }
    }
}
