/*
 * Picks a random game for a spotlight widget and fills its public display fields as results
 * arrive, calling onUpdate after each step so the listener rereads them. Choosing the game
 * publishes its name, a first cover and the app icon. A cover from coverAt follows, then either a
 * wiki summary or a name-and-release-date fallback, which also ends the spinner.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.text.SpannedString
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.datasource.CoversDatasource
import org.sydevio.retrogamecollector.datasource.FileManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGWikiSummaryRequest
import org.sydevio.retrogamecollector.ui.globallist.GlobalGameDatasource
import org.sydevio.retrogamecollector.viewmodel.GameDetailsFragmentViewModel

class GameSpotlightWidgetViewModel(
    val context: Context,
    val appIconDatasource: AppIconDatasource
) {
    var title = context.getString(R.string.spotlight)
    var game: Game? = null
    var app: CollectorApp? = null
    var coverImage: Drawable? = null
    var appImage: Drawable? = null
    var wikiText: Spanned? = null
    var showSpinner = true
    var onUpdate: (() -> Unit)? = null

    init {
        retrieveDetails(
            {game, app ->
                this.title = context.getString(R.string.spotlight) + ": " + game.name
                // A first cover comes from coverNoDownloadAt so the view has an image at once;
                // coverAt below replaces it through its callback.
                val coversDatasource = CoversDatasource(game, app)
                coverImage = coversDatasource.coverNoDownloadAt(0, FileManager.Size.Regular)
                appImage = appIconDatasource.requestIconFor(app.identifier)
                this.app = app
                this.game = game
                onUpdate?.invoke()
                CoversDatasource(game, app).coverAt(0, FileManager.Size.Regular, true) { drawable ->
                    this.coverImage = drawable
                    // Posting to the main looper makes the listener run on the main thread,
                    // whatever thread delivers the cover.
                    Handler(Looper.getMainLooper()).post {
                        onUpdate?.invoke()
                    }
                }
            },
            {spanned ->
                this.wikiText = spanned
                this.showSpinner = false
                onUpdate?.invoke()
            },
            {
                // Fallback when no wiki text is available: if a game was already chosen, the text
                // becomes its name plus its release date when one is known; with no game, wikiText
                // stays null and only the spinner is hidden.
                var text = ""
                game?.let {
                    text += it.name + "\n"
                    val date = GameDetailsFragmentViewModel.releaseDateUnformatted(it, context)
                    date?.let { releaseDate ->
                        text += context.getString(R.string.releaseDate) + ": " + releaseDate
                    }
                    wikiText = SpannedString(text)
                }
                showSpinner = false
                onUpdate?.invoke()
            }
        )
    }

    /**
     * Searches random wanted games first; the result maps each app to its games, and one entry is
     * picked at random and its first game used. Only an empty wanted result falls back to the
     * default search, so a wanted game without a wiki link goes straight to onError and no game is
     * shown.
     */
    private fun retrieveDetails(onRetrieveGame: (Game, CollectorApp) -> Unit, onRetrieveWiki: (Spanned) -> Unit, onError: () -> Unit) {
        GlobalGameDatasource.findRandomGames(wanted = true) { games ->
            games.entries.randomOrNull()?.let { pair ->
                val presentedGame = pair.value.firstOrNull()
                val url = presentedGame?.wiki
                if(presentedGame != null && url != null) {
                    onRetrieveGame(presentedGame, pair.key)
                    retrieveWiki(url, onRetrieveWiki, onError)
                } else {
                    onError()
                }
            // Nothing found: retry with the default search
            } ?: GlobalGameDatasource.findRandomGames { ownedGames ->
                val firstGame = ownedGames.entries.randomOrNull()
                val app = firstGame?.key
                val game = firstGame?.value?.firstOrNull()
                if(game != null && app != null) {
                    onRetrieveGame(game, app)
                    game.wiki?.let { retrieveWiki(it, onRetrieveWiki, onError) } ?: onError()
                } else {
                    onError()
                }
            }
        }
    }

    private fun retrieveWiki(url: String, onRetrieveWiki: (Spanned) -> Unit, onError: () -> Unit) {
        NetworkCaller.call(PGWikiSummaryRequest(url), GlobalSessionManager.httpClient, {
            // A null or blank body counts as a failure and triggers the same fallback as a network
            // error.
            if(it != null && !it.isBlank()) {
                val wikiDescription = Html.fromHtml(it).trim() as Spanned
                onRetrieveWiki(wikiDescription)
            } else onError()
        }, onError = onError)
    }
}
