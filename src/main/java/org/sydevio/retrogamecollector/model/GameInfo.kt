/*
 * Holds per-game user data (note, copies, cart info, condition, score and media id) and builds it
 * from a JSON object. Missing numbers default to zero, and the inherited sync fields changedOn and
 * vaporize are set after construction.
 */
package org.sydevio.retrogamecollector.model

import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.util.pgBoolean
import org.sydevio.retrogamecollector.util.pgDouble
import org.sydevio.retrogamecollector.util.pgInt
import org.sydevio.retrogamecollector.util.pgStringNotEmpty

data class GameInfo(
    val note: String?,
    val copies: Int,
    val cartInfo: String?,
    val condition: Int,
    val userScore: Int,
    val syncMediaId: Int = 0
) : PGSyncObject() {
    companion object {
        /**
         * Parse a single Json object into a GameInfo
         */
        fun fromJson(jsonObject: JsonObject): GameInfo {
            return GameInfo(
                jsonObject.pgStringNotEmpty("note"),
                jsonObject.pgInt("amount") ?: 0,
                jsonObject.pgStringNotEmpty("cartinfo"),
                jsonObject.pgInt("condition") ?: 0,
                jsonObject.pgInt("userscore") ?: 0,
                jsonObject.pgInt("mediaid") ?: 0
            ).apply {
                changedOn = jsonObject.pgDouble("changedon") ?: 0.0
                vaporize = pgBoolean(jsonObject, "vaporizeInt")
            }
        }
    }

    /**
     * True when no user data is set
     */
    fun isEmpty(): Boolean {
        // syncMediaId is not checked, so an entry that has a media id but is otherwise blank still
        // counts as empty.
        return (note.isNullOrEmpty() && cartInfo.isNullOrEmpty() && copies == 0 && condition == 0 && userScore == 0)
    }
}
