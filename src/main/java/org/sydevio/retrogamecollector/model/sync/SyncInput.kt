/*
 * Builds the sync request body as a list of single-key maps, each keyed by a content type's JSON
 * name. newContainer always puts the auth entry first, then the optional confirmation and user
 * definitions. After those come the items of each non-null list, in a fixed type order. entryFor
 * and newHashMap build each one-entry map.
 */
package org.sydevio.retrogamecollector.model.sync

class SyncInput() {

    companion object {

        fun newContainer(
                auth: AuthInput,
                syncConfirmation: SyncConfirmationInput?,
                userdefinitions: UserDefinitionsInput?,
                games: List<GameInput>?,
                gameLists: List<GameListInput>?,
                gameRawLists: List<GameListContentInput>?,
                gameValues: List<GameValueInput>?,
                gameInfos: List<GameInfoInput>?,
                transactions: List<BudgetTransactionInput>?): List<HashMap<String, Any>> {
            // For example, auth plus one game and two game lists yields four maps in the order
            // auth, game, list, list.
            val result = ArrayList<HashMap<String, Any>>()
            result.add(entryFor(ContentType.Auth, auth))
            if (syncConfirmation != null) {
                result.add(entryFor(ContentType.UpdateConfirmation, syncConfirmation))
            }
            if (userdefinitions != null) {
                result.add(entryFor(ContentType.UserDefinitions, userdefinitions))
            }
            // A null list and an empty list both add no entries, and each item gets its own map
            // rather than sharing one.
            games?.forEach { result.add(entryFor(ContentType.Game, it)) }
            gameLists?.forEach { result.add(entryFor(ContentType.GameList, it)) }
            gameRawLists?.forEach { result.add(entryFor(ContentType.GameRawList, it)) }
            gameValues?.forEach { result.add(entryFor(ContentType.UserGameValue, it)) }
            gameInfos?.forEach { result.add(entryFor(ContentType.GameInfo, it)) }
            transactions?.forEach { result.add(entryFor(ContentType.Transaction, it)) }

            return result;
        }

        /**
         * Keys the value by its type's JSON name, so GameRawList gives a map whose only key is
         * "listgame".
         */
        fun entryFor(contentType: ContentType, value: Any): HashMap<String, Any> {
            return newHashMap(contentType.jsonRepresentation(), value)
        }

        private fun newHashMap(key: String, value: Any): HashMap<String, Any> {
            val result = HashMap<String, Any>()
            result[key] = value
            return result
        }

    }

    enum class ContentType {
        Auth,
        UpdateConfirmation,
        UserDefinitions,
        Game,
        GameList,
        GameRawList,
        UserGameValue,
        GameInfo,
        Transaction;

        /**
         * Some wire names differ from the enum names: GameList maps to "list" and GameRawList to
         * "listgame". The exhaustive when means any new constant must be given a name here.
         */
        fun jsonRepresentation(): String {
            return when (this) {
                Auth -> "auth"
                UpdateConfirmation -> "updateconfirmation"
                UserDefinitions -> "userdefinitions"
                Game -> "game"
                GameList -> "list"
                GameRawList -> "listgame"
                UserGameValue -> "usergamevalue"
                GameInfo -> "gameinfo"
                Transaction -> "transaction"
            }
        }
    }

}
