/*
 * Queues local deletions of games, lists, raw list contents, user game values and budget
 * transactions in Preferences so they can be sent in a later sync. Each vaporize overload first
 * sets the model's vaporize flag. It then converts the model to its sync input type and serializes
 * that with Klaxon. Finally it appends the JSON string to the queue for that app and content type.
 * Each vaporized reader parses its queue back into input objects, or yields null when
 * Preferences.syncDeletions returns null. clearVaporizationCache empties all five queues, but only
 * while a session is active.
 */
package org.sydevio.retrogamecollector.datasource

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import com.beust.klaxon.Parser
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameList
import org.sydevio.retrogamecollector.model.GameRawList
import org.sydevio.retrogamecollector.model.GameValue
import org.sydevio.retrogamecollector.model.sync.BudgetTransactionInput
import org.sydevio.retrogamecollector.model.sync.GameInput
import org.sydevio.retrogamecollector.model.sync.GameListContentInput
import org.sydevio.retrogamecollector.model.sync.GameListInput
import org.sydevio.retrogamecollector.model.sync.GameValueInput
import org.sydevio.retrogamecollector.model.sync.SyncInput

class SyncVaporizeHandler {

    companion object {

        /**
         * The flag is set before GameInput.fromGame, so the input is built from the
         * already-flagged game; the other overloads keep the same order.
         */
        fun vaporize(game : Game, collectorApp: CollectorApp) {
            game.vaporize = true
            val gameInput = GameInput.fromGame(game)
            val deletion = Klaxon().toJsonString(gameInput)
            Preferences.appendSyncDeletion(deletion, collectorApp, SyncInput.ContentType.Game)
        }

        /**
         * Each stored entry is one JSON string; the cast to JsonObject throws ClassCastException
         * if an entry parses to anything else, such as an array.
         */
        fun vaporizedGames(collectorApp: CollectorApp) = Preferences.syncDeletions(collectorApp, SyncInput.ContentType.Game)?.map {
            GameInput.fromJson(Parser().parse(StringBuilder(it)) as JsonObject)
        }

        fun vaporize(list : GameList, collectorApp: CollectorApp) {
            list.vaporize = true
            val listInput = GameListInput.fromList(list)
            val deletion = Klaxon().toJsonString(listInput)
            Preferences.appendSyncDeletion(deletion, collectorApp, SyncInput.ContentType.GameList)
        }

        fun vaporizedLists(collectorApp: CollectorApp) = Preferences.syncDeletions(collectorApp, SyncInput.ContentType.GameList)?.map {
            GameListInput.fromJson(Parser().parse(StringBuilder(it)) as JsonObject)
        }

        /**
         * Raw list contents are queued under their own GameRawList type, separate from GameList,
         * so clearing or reading one queue leaves the other alone.
         */
        fun vaporize(gameRawList: GameRawList, collectorApp: CollectorApp) {
            gameRawList.vaporize = true
            val rawListInput = GameListContentInput.fromRawList(gameRawList)
            val deletion = Klaxon().toJsonString(rawListInput)
            Preferences.appendSyncDeletion(deletion, collectorApp, SyncInput.ContentType.GameRawList)
        }

        fun vaporizedGameRawLists(collectorApp: CollectorApp) = Preferences.syncDeletions(collectorApp, SyncInput.ContentType.GameRawList)?.map {
            GameListContentInput.fromJson(Parser().parse(StringBuilder(it)) as JsonObject)
        }

        /**
         * Unlike the other overloads, this one needs the media id from the caller, because
         * GameValueInput.fromGameValue takes it alongside the value.
         */
        fun vaporize(userGameValue: GameValue, mediaId: Int, collectorApp: CollectorApp) {
            userGameValue.vaporize = true
            val valueInput = GameValueInput.fromGameValue(mediaId, userGameValue)
            val deletion = Klaxon().toJsonString(valueInput)
            Preferences.appendSyncDeletion(deletion, collectorApp, SyncInput.ContentType.UserGameValue)
        }

        fun vaporizedUserGameValues(collectorApp: CollectorApp) = Preferences.syncDeletions(collectorApp, SyncInput.ContentType.UserGameValue)?.map {
            GameValueInput.fromJson(Parser().parse(StringBuilder(it)) as JsonObject)
        }

        fun vaporize(transaction: BudgetTransaction, collectorApp: CollectorApp) {
            transaction.vaporize = true
            val transactionInput = BudgetTransactionInput.fromTransaction(transaction)
            val deletion = Klaxon().toJsonString(transactionInput)
            Preferences.appendSyncDeletion(deletion, collectorApp, SyncInput.ContentType.Transaction)
        }

        fun vaporizedTransactions(collectorApp: CollectorApp) = Preferences.syncDeletions(collectorApp, SyncInput.ContentType.Transaction)?.map {
            BudgetTransactionInput.fromJson(Parser().parse(StringBuilder(it)) as JsonObject)
        }

        fun clearVaporizationCache(collectorApp: CollectorApp) {
            // With no active session the call returns early and every queued deletion stays
            // stored.
            if(!SessionManager.sessionActive()) return
            Preferences.clearSyncDeletions(collectorApp, SyncInput.ContentType.GameList)
            Preferences.clearSyncDeletions(collectorApp, SyncInput.ContentType.Game)
            Preferences.clearSyncDeletions(collectorApp, SyncInput.ContentType.GameRawList)
            Preferences.clearSyncDeletions(collectorApp, SyncInput.ContentType.UserGameValue)
            Preferences.clearSyncDeletions(collectorApp, SyncInput.ContentType.Transaction)
        }
    }

}
