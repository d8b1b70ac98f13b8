/*
 * Prices a single game and totals the worth of the copies a user owns. Per-region prices come from
 * gameWorth and fall back to the Default region, then to formulas scaled by rating and the
 * settings increments. priceBoxed, priceManual and priceSealed build on one another: manual
 * derives from boxed, and sealed from boxed. ownedValue walks the owned quantities and adds
 * per-item values, preferring the user's own values, already converted to the system currency,
 * over the derived prices.
 */
package org.sydevio.retrogamecollector.viewmodel

import org.sydevio.retrogamecollector.coordinator.CurrencyManager
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.model.GameValue
import org.sydevio.retrogamecollector.model.GameWorth
import org.sydevio.retrogamecollector.model.hasBox
import org.sydevio.retrogamecollector.model.hasGame
import org.sydevio.retrogamecollector.model.hasManual
import org.sydevio.retrogamecollector.model.quantity

class GamePricingViewModel {

    private val app: CollectorApp
    /**
     * Rating feeds every fallback formula as rating / 12.0, so 12 doubles the increment applied by
     * rawPriceBoxed and rawPriceManual.
     */
    private val rating: Int
    private var gameWorth: Map<GameRegion, GameWorth>
    private val quantities: List<GameQuantity>
    /**
     * True when the game holds any U1, U2 or U3 item, which counts as owned in owned() even with
     * no game, manual or box.
     */
    private val hasCustomOwnedStates: Boolean

    /**
     * User-entered prices in the system currency, or null; in ownedValue a price is used only when
     * it is above zero.
     */
    private val userValues: GameValue?

    data class ValidationPreferencesCache(
        val requiresGame: Boolean,
        val requiresManual: Boolean,
        val requiresBox: Boolean
    )

    /**
     * Builds from a stored game, converting its user values once so later sums need no currency
     * lookup.
     */
    constructor(game: Game, app: CollectorApp) {
        this.gameWorth = game.gameWorth
        this.rating = game.rating
        this.app = app
        this.quantities = game.quantities
        this.hasCustomOwnedStates = game.has(GameQuantity.Item.U1) || game.has(GameQuantity.Item.U2) || game.has(GameQuantity.Item.U3)
        this.userValues = convertGameValueToSystemCurrency(game.userGameValue)
    }

    constructor(
        price: Double,
        rating: Int,
        priceBoxed: Double,
        priceSealed: Double,
        app: CollectorApp,
        ownsGame: Boolean,
        ownsManual: Boolean,
        ownsBox: Boolean,
        isSealed: Boolean,
        hasCustomOwnedStates: Boolean,
        copies: Int = 1
    ) {
        // Every item is placed in the Default region, so the region fallbacks in the price methods
        // always find these prices.
        val region = GameRegion.Default
        this.gameWorth = mapOf(region to GameWorth(price, priceBoxed, priceSealed))
        this.rating = rating
        this.app = app
        this.hasCustomOwnedStates = hasCustomOwnedStates
        this.userValues = null

        // Each owned flag adds one quantity of `copies`; a sealed copy is listed as a separate
        // Sealed item.
        val ownedQuantities = mutableListOf<GameQuantity>()
        if (ownsGame) {
            ownedQuantities.add(GameQuantity(region, GameQuantity.Item.Game, copies))
        }
        if (ownsManual) {
            ownedQuantities.add(GameQuantity(region, GameQuantity.Item.Manual, copies))
        }
        if (ownsBox) {
            ownedQuantities.add(GameQuantity(region, GameQuantity.Item.Box, copies))
        }
        if (isSealed) {
            ownedQuantities.add(GameQuantity(region, GameQuantity.Item.Sealed, copies))
        }
        this.quantities = ownedQuantities
    }

    private fun validatesCollectionRules(preferences: ValidationPreferencesCache): Boolean =
        (!preferences.requiresGame || hasGame(quantities)) &&
        (!preferences.requiresManual || hasManual(quantities)) &&
        (!preferences.requiresBox || hasBox(quantities))

    /**
     * A game is owned when it has a game, a box, a custom state, or a manual while manuals are
     * tracked separately, and it also meets the required parts. Passing a cache skips three
     * Preferences reads per call.
     */
    fun owned(cache: ValidationPreferencesCache? = null): Boolean =
        (hasGame(quantities) ||
         (hasManual(quantities) && app.settings.hasManualByDefault) ||
         hasBox(quantities) ||
         hasCustomOwnedStates) &&
        validatesCollectionRules(cache ?: ValidationPreferencesCache(
            Preferences.collectionListRequiresGame(app),
            Preferences.collectionListRequiresManual(app),
            Preferences.collectionListRequiresBox(app)
        ))

    fun priceBoxed(region: GameRegion, itemOnly: Boolean = false): Double {
        // Looks up the requested region, then Default, then 0.0, so a missing region never throws.
        val boxed = gameWorth[region]?.priceBoxed ?: gameWorth[GameRegion.Default]?.priceBoxed ?: 0.0
        val loose = gameWorth[region]?.price ?: gameWorth[GameRegion.Default]?.price ?: 0.0
        // A stored boxed price is trusted only if it beats the loose price; for example, boxed 30
        // with loose 10 returns 30, while boxed 8 with loose 10 uses the rating formula.
        val fallbackPriceBoxed = if (boxed > 0 && boxed > loose) {
            boxed
        } else {
            rawPriceBoxed(loose, rating)
        }

        if (!itemOnly) {
            return fallbackPriceBoxed
        }

        // The box alone is the boxed price minus the price with manual; with boxed 30 and manual
        // 15 that gives 15. This calls priceManual without itemOnly, which calls priceBoxed
        // without itemOnly, so the calls do not loop.
        return fallbackPriceBoxed - priceManual(region)
    }

    fun priceSealed(region: GameRegion, itemOnly: Boolean = false): Double {
        val sealed = gameWorth[region]?.priceSealed ?: gameWorth[GameRegion.Default]?.priceSealed ?: 0.0
        val boxed = priceBoxed(region)

        // A stored sealed price must exceed the boxed price; otherwise it becomes boxed × (1 +
        // rating/12 × 1.4), for example 30 × 1.7 = 51 at rating 6.
        return if (sealed > boxed) {
            sealed
        } else {
            rawPriceSealed(rating, region)
        }
    }

    fun priceManual(region: GameRegion, itemOnly: Boolean = false): Double {
        val baseLine = gameWorth[region]?.price ?: gameWorth[GameRegion.Default]?.price ?: 0.0
        // Puts the manual a quarter of the way from loose to boxed; loose 10 and boxed 30 give 15.
        val fallbackPriceWithManual = (priceBoxed(region) - baseLine) / 4 + baseLine
        val rawPriceWithManual = rawPriceManual(baseLine, rating)

        // Takes the lower of the formula and the quarter-step price, then with itemOnly subtracts
        // the loose price. For example, if the formula gives 18, the result is 15 with the manual
        // and 5 for the manual alone.
        return (if (rawPriceWithManual > fallbackPriceWithManual) { fallbackPriceWithManual } else { rawPriceWithManual }) - (if (!itemOnly) { 0.0 } else { baseLine })
    }

    fun ownedValue(
        useOverrides: Boolean = false,
        overrideOwnsGame: Int = 0,
        overrideOwnsManual: Int = 0,
        overrideOwnsBox: Int = 0,
        overrideIsSealed: Int = 0,
        doNotProcessCopies: Boolean = false
    ): Double {
        var totalValue = 0.0
        // Overrides and single-copy mode price only the Default region; otherwise every region is
        // summed.
        val datasetRegions = if (doNotProcessCopies || useOverrides) {
            listOf(GameRegion.Default)
        } else {
            GameRegion.values().toList()
        }

        datasetRegions.forEach { region ->
            val qtySealed =
                if (useOverrides) {
                    overrideIsSealed
                } else {
                    quantity(quantities, region, GameQuantity.Item.Sealed)
                }
            // A sealed copy also counts as a box, manual and game, so sealed copies are removed
            // from each count to avoid pricing them twice.
            val qtyBox =
                (
                    if (useOverrides) {
                        overrideOwnsBox
                    } else {
                        quantity(
                            quantities,
                            region,
                            GameQuantity.Item.Box
                        )
                    }
                    ) - qtySealed
            val qtyManual =
                (
                    if (useOverrides) {
                        overrideOwnsManual
                    } else {
                        quantity(
                            quantities,
                            region,
                            GameQuantity.Item.Manual
                        )
                    }
                    ) - qtySealed
            val qtyGame =
                (
                    if (useOverrides) {
                        overrideOwnsGame
                    } else {
                        quantity(
                            quantities,
                            region,
                            GameQuantity.Item.Game
                        )
                    }
                    ) - qtySealed

            // With doNotProcessCopies, each item present counts once, whatever its quantity.
            if (qtySealed >= 1) {
                totalValue += ((userValues?.priceSealed)?.takeIf { it > 0 } ?: priceSealed(region)) * (if (doNotProcessCopies) 1 else qtySealed)
            }

            if (qtyBox >= 1) {
                // User values are cumulative: priceC − priceB is the box alone, and priceB −
                // priceA is the manual alone.
                totalValue += (userValues?.takeIf { it.priceC > 0 }?.let { it.priceC - it.priceB } ?: priceBoxed(region, true)) * (if (doNotProcessCopies) 1 else qtyBox)

                // Without separately tracked manuals, a boxed copy includes its manual
                if (!app.settings.hasManualByDefault) {
                    totalValue += (userValues?.takeIf { it.priceB > 0 }?.let { it.priceB - it.priceA } ?: priceManual(region, true)) * (if (doNotProcessCopies) 1 else qtyBox)
                }
            }

            // Manuals count on their own only when they are tracked apart from boxes; otherwise
            // they were already added with the box.
            if (qtyManual >= 1 && app.settings.hasManualByDefault) {
                totalValue += (userValues?.takeIf { it.priceB > 0 }?.let { it.priceB - it.priceA } ?: priceManual(region, true)) * (if (doNotProcessCopies) 1 else qtyManual)
            }

            // For example, with Default holding 2 games and 1 box, no sealed copy, manuals not
            // tracked, and prices of 10 loose, 30 boxed and 15 with manual, the total is 15 + 5 +
            // 2 × 10 = 40.
            if (qtyGame >= 1) {
                totalValue += ((userValues?.priceA)?.takeIf { it > 0 } ?: (gameWorth[region]?.price ?: gameWorth[GameRegion.Default]?.price ?: 0.0)) * (if (doNotProcessCopies) 1 else qtyGame)
            }
        }

        return totalValue
    }

    /**
     * Loose price plus a rating-scaled percentage plus a flat amount; rawPriceBoxed follows the
     * same pattern with the boxed settings.
     */
    private fun rawPriceManual(price: Double, rating: Int) =
        price + ((rating / 12.0) * app.settings.prefs_INCRMANUAL * price) + app.settings.prefs_INCRMANUALB

    private fun rawPriceBoxed(price: Double, rating: Int) =
        price + ((rating / 12.0) * app.settings.prefs_INCRBOXED * price) + app.settings.prefs_INCRBOXEDB

    private fun rawPriceSealed(rating: Int, region: GameRegion) =
        priceBoxed(region) * (1 + ((rating / 12.0) * 1.4))

    companion object {
        // Null stays null; otherwise all four prices are converted from the stored currency, the
        // rarity and shared flag are kept, and the currency name is set to the system currency.
        private fun convertGameValueToSystemCurrency(gameValue: GameValue?) =
            gameValue
                ?.let {
                    val currency = GlobalSessionManager.currencyManager.currency(gameValue.currency)
                    GameValue(
                        ValueModel().convert(currency, gameValue.priceA, CurrencyManager.systemCurrency),
                        ValueModel().convert(currency, gameValue.priceB, CurrencyManager.systemCurrency),
                        ValueModel().convert(currency, gameValue.priceC, CurrencyManager.systemCurrency),
                        ValueModel().convert(currency, gameValue.priceSealed, CurrencyManager.systemCurrency),
                        gameValue.rarity,
                        CurrencyManager.systemCurrency.name,
                        gameValue.shared
                    )
                }
    }
}
