/*
 * Turns each GameInfo, paired with its integer media id, into a GameInfoInput whose fields are all
 * strings, except that note and cartInfo pass through unchanged and may stay null.
 */
package org.sydevio.retrogamecollector.model.sync

import org.sydevio.retrogamecollector.model.GameInfo
import org.sydevio.retrogamecollector.util.pgIntValue

data class GameInfoInput(
    val mediaId: String,
    val note: String?,
    val amount: String,
    val cartInfo: String?,
    val condition: String,
    val userScore: String,
    val changedOn: String,
    val vaporize: String,
) {
    /**
     * Carries the integer media id next to a GameInfo, and fromGameInfo writes that id out as the
     * string mediaId.
     */
    data class GameInfoContainer(
        val gameInfo: GameInfo,
        val mediaId: Int
    )

    companion object {
        private fun fromGameInfo(gameInfoContainer: GameInfoContainer): GameInfoInput {
            val gameInfo = gameInfoContainer.gameInfo
            return GameInfoInput(
                mediaId = gameInfoContainer.mediaId.toString(),
                note = gameInfo.note,
                amount = gameInfo.copies.toString(),
                cartInfo = gameInfo.cartInfo,
                condition = gameInfo.condition.toString(),
                userScore = gameInfo.userScore.toString(),
                changedOn = gameInfo.changedOn.toLong().toString(),
                vaporize = gameInfo.vaporize.pgIntValue()
            )
        }

        /**
         * Maps each container in order, one output per input, so an empty list gives an empty
         * list.
         */
        fun fromGameInfos(gameInfoContainers: List<GameInfoContainer>): List<GameInfoInput> {
            return gameInfoContainers.map { fromGameInfo(it) }
        }
    }
}
