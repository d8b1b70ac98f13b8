/*
 * Game represents one game, combining catalog fields with the user's collection state, and syncs
 * through the PGSyncObject base. fromJson builds a Game from a row read with the pg* helpers,
 * filling defaults for any missing keys. statS, statW and quantities are observable properties:
 * each assignment writes back to a private constructor field and reports the change to an optional
 * delegate. updateWithCollectionValuesFrom turns off those reports while it copies values, then
 * sends one report. The has and quantity queries pass the current quantity list to helper
 * functions.
 */
package org.sydevio.retrogamecollector.model

import com.beust.klaxon.JsonObject
import kotlin.properties.Delegates
import org.sydevio.retrogamecollector.util.pgBoolean
import org.sydevio.retrogamecollector.util.pgDouble
import org.sydevio.retrogamecollector.util.pgInt
import org.sydevio.retrogamecollector.util.pgString

data class Game(
    var name: String,
    var publisher: String,
    val mediaId: Int,
    val rating: Int,
    val price: Double,
    val priceBoxed: Double,
    val priceSealed: Double,
    val releaseDate: Int,
    val pid: String?,
    val pidSecondary: String?,
    val wiki: String?,
    var mediaType: GameMediaType,
    val subApp: String,
    var noValueCalc: Boolean,
    val exclude: Boolean,
    var gameWorth: MutableMap<GameRegion, GameWorth>,
    var userGameValue: GameValue?,
    var _quantities: MutableList<GameQuantity>,
    private var _statS: Boolean,
    private var _statW: Boolean,
    var info: GameInfo?
): PGSyncObject() {
    companion object {
        const val userGameMediaIdBase = 1000000

        fun fromJson(jsonObject: JsonObject): Game {
            fun makeMediaType(typeString: String?): GameMediaType {
                // A null string gives 0, and a value that fromValue cannot map falls back to Game;
                // a non-numeric string makes toInt throw.
                val value = typeString?.toInt() ?: 0
                return GameMediaType.fromValue(value) ?: GameMediaType.Game
            }

            fun makeQuantities(): MutableList<GameQuantity> {
                // All seven counts use the default region, and any missing STAT_ key becomes 0.
                val r = GameRegion.Default
                return mutableListOf(
                    GameQuantity(region = r, item = GameQuantity.Item.Game, value = jsonObject.pgInt("STAT_C") ?: 0),
                    GameQuantity(region = r, item = GameQuantity.Item.Manual, value = jsonObject.pgInt("STAT_M") ?: 0),
                    GameQuantity(region = r, item = GameQuantity.Item.Box, value = jsonObject.pgInt("STAT_B") ?: 0),
                    GameQuantity(region = r, item = GameQuantity.Item.Sealed, value = jsonObject.pgInt("STAT_Sealed") ?: 0),
                    GameQuantity(region = r, item = GameQuantity.Item.U1, value = jsonObject.pgInt("STAT_U1") ?: 0),
                    GameQuantity(region = r, item = GameQuantity.Item.U2, value = jsonObject.pgInt("STAT_U2") ?: 0),
                    GameQuantity(region = r, item = GameQuantity.Item.U3, value = jsonObject.pgInt("STAT_U3") ?: 0),
                )
            }


            // Rating, prices, release date, pids, wiki, worth, user value and info are not read
            // from the JSON and start at zero or null; a non-numeric mediaid throws.
            val game = Game(
                    name = jsonObject.pgString("customname") ?: "",
                    publisher = jsonObject.pgString("custompublisher") ?: "",
                    mediaId = jsonObject.pgString("mediaid")?.toInt() ?: 0,
                    rating = 0,
                    price = 0.0,
                    priceBoxed = 0.0,
                    priceSealed = 0.0,
                    releaseDate = 0,
                    pid = null,
                    pidSecondary = null,
                    wiki= null,
                    mediaType = makeMediaType(jsonObject.pgString("mediaType")),
                    subApp = jsonObject.pgString("subApp") ?: "",
                    noValueCalc = pgBoolean(jsonObject, "noValueCalcInt"),
                    exclude = false,
                    gameWorth = mutableMapOf(),
                    userGameValue = null,
                    _quantities = makeQuantities(),
                    _statS = pgBoolean(jsonObject, "STAT_S"),
                    _statW = pgBoolean(jsonObject, "STAT_W"),
                    info = null
            )
            // changedOn and vaporize are not constructor parameters, so they are set on the built
            // object.
            game.changedOn = jsonObject.pgDouble("changedon") ?: 0.0
            game.vaporize = pgBoolean(jsonObject, "vaporizeInt")
            return game
        }
    }

    var delegate: GameDelegate? = null
    private var disableDelegate = false

    fun pids(): List<GamePid> {
        // Both fields are split on "¤", so "A¤B" gives two primary pids; an empty string gives one
        // pid with empty text.
        val primary = pid?.split("¤")?.map { GamePid(it, true) } ?: listOf()
        val secondary = pidSecondary?.split("¤")?.map { GamePid(it, false) } ?: listOf()
        return primary + secondary
    }

    // User-created games get media ids from userGameMediaIdBase upwards
    val isCustom: Boolean get() {
        // For example, mediaId 1000000 is custom and 999999 is not.
        return mediaId >= userGameMediaIdBase
    }

    /**
     * Starts from the constructor value. Each assignment copies the value into _statS, so the data
     * class fields stay in step, and then notifies the delegate, even when the value is unchanged.
     */
    var statS: Boolean by Delegates.observable(_statS) { _, _, newValue ->
        _statS = newValue
        notifyGameStateChange()
    }

    /**
     * Only replacing the list triggers the observer; changing its contents in place does not.
     */
    var quantities: MutableList<GameQuantity> by Delegates.observable(_quantities) { _, _, newValue ->
        _quantities = newValue
        notifyGameStateChange()
    }

    var statW: Boolean by Delegates.observable(_statW) { _, _, newValue ->
        _statW = newValue
        notifyGameStateChange()
    }

    fun updateWithCollectionValuesFrom(game: Game) {
        // Copy the collection values, then notify the delegate once
        disableDelegate = true
        noValueCalc = game.noValueCalc
        // The list is shared by reference, so later changes to its contents affect both games.
        quantities = game.quantities
        statS = game.statS
        statW = game.statW
        disableDelegate = false

        // Sends one notification after the batch, passing false for updateChangedOn.
        notifyGameStateChange(false)
    }

    fun notifyGameStateChange(updateChangedOn: Boolean = true) {
        // While the flag is set, notifications are dropped, but the setters have already updated
        // the backing fields.
        if (disableDelegate) { return }

        delegate?.didUpdateGameState(this, updateChangedOn)
    }

    fun hasGame(): Boolean {
        return hasGame(quantities)
    }

    fun hasManual(): Boolean {
        return hasManual(quantities)
    }

    fun hasBox(): Boolean {
        return hasBox(quantities)
    }

    fun has(region: GameRegion, item: GameQuantity.Item): Boolean {
        return has(quantities, region, item)
    }

    fun has(region: GameRegion): Boolean {
        return has(quantities, region)
    }

    fun has(item: GameQuantity.Item): Boolean {
        return has(quantities, item)
    }

    fun quantity(item: GameQuantity.Item): Int {
        return quantities.quantity(item)
    }

    fun quantity(region: GameRegion, item: GameQuantity.Item): Int {
        return quantity(quantities, region, item)
    }

    fun setQuantity(region: GameRegion, item: GameQuantity.Item, newQuantity: Int) {
        // Changes the current list in place, so the quantities observer does not run and the
        // delegate is not notified.
        quantities.setQuantity(region, item, newQuantity)
    }

    fun isGameMediatype(): Boolean {
        // True only for the Game and GameOnly media types.
        return listOf(GameMediaType.Game, GameMediaType.GameOnly).contains(mediaType)
    }
}
