/*
 * Builds the display text for a game's details screen when it is constructed, using the game's
 * stored info, the user's release-region preference and app settings. The didUpdate methods change
 * the editable fields and start a debounced save. That save writes a new GameInfo through the
 * session's collection manager, but only while a session is active. The view model also formats
 * the game's pids with the preferred region listed first, and fetches a wiki summary over the
 * network, reporting it through callbacks.
 */
package org.sydevio.retrogamecollector.viewmodel

import android.content.Context
import android.os.Handler
import android.text.Html
import android.text.Spanned
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.GameInfo
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.ReleaseRegion
import org.sydevio.retrogamecollector.model.mediaType
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGWikiSummaryRequest
import org.sydevio.retrogamecollector.util.FeatureFlags
import org.sydevio.retrogamecollector.util.Utils

class GameDetailsFragmentViewModel(
    val context: Context,
    val game: Game, val collectorApp: CollectorApp
) {

    val wikiUrl = game.wiki
    var copiesText: String
    var cartText: String?
    var releaseDateText: String?
    var condition: Int = game.info?.condition ?: 0
    var userScore: Int = game.info?.userScore ?: 0
    var note: String?
    val noteText: String? = if (game.info?.note.isNullOrEmpty()) {
        context.getString(R.string.enterNoteHere)
    } else {
        game.info?.note
    }

    var cartInfoText: String
    val cartInfoHint: String
    val cartInfoBadgeVisible: Boolean
    val showWikiInfo: Boolean

    /**
     * The time in milliseconds after which a pending save may run. Each edit moves it forward.
     */
    private var earliestSaveTime: Long = 0
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the delayed saves
     * run on that thread.
     */
    private val textCheckerHandler = Handler()
    private val textSaveDelay: Long = 1000

    init {
        // Blank or whitespace-only cart info is stored as null.
        cartText = game.info?.cartInfo.let {
            if (it != null && it.trim().isNotEmpty()) it else null
        }
        note = game.info?.note

        val gamePricingViewModel = GamePricingViewModel(game, collectorApp)
        // Prefer the pid matching the user's release region, falling back to the other one
        cartInfoHint = when (Preferences.region().releaseRegion()) {
            ReleaseRegion.PalEurope ->
                game.pids().find { !it.primaryRegion }?.pid ?: game.pids()
                    .find { it.primaryRegion }?.pid
            ReleaseRegion.NtscUS ->
                game.pids().find { it.primaryRegion }?.pid ?: game.pids()
                    .find { !it.primaryRegion }?.pid
        } ?: ""

        val mediaType =
            if (game.isGameMediatype()) collectorApp.settings.mediaType(
                context,
                game
            ) else context.getString(R.string.device)
        cartInfoText = mediaType + context.getString(R.string.infoLower) + ":"

        // With no stored info, copies show 1 if the pricing view model reports the game as owned,
        // otherwise 0.
        copiesText = (game.info?.copies
            ?: if (gamePricingViewModel.owned()) 1 else 0).toString()

        // A releaseDate of 0 means no date is known, so no label is built.
        releaseDateText = if(game.releaseDate == 0) null else releaseDateUnformatted(game, context)?.let {
            context.getString(R.string.releaseDate) + ": $it"
        }

        cartInfoBadgeVisible = game.pids().isNotEmpty()
        showWikiInfo = FeatureFlags.isAvailable(feature = FeatureFlags.Feature.Wiki) && PGWikiSummaryRequest.validate(game.wiki)
    }

    fun conditionText(): String {
        return "${condition}/5"
    }

    fun didUpdateCartInfoText(text: String) {
        cartText = text
        delayedSave()
    }

    fun didUpdateCopies(text: String) {
        copiesText = text
        delayedSave()
    }

    fun didUpdateNote(text: String) {
        note = text
        delayedSave()
    }

    fun didUpdateCondition(progress: Int) {
        condition = progress
        delayedSave()
    }

    // Debounces edits: only saves once no further change arrived within the delay
    private fun delayedSave() {
        // Each edit cancels the pending check and posts a new one 1500 ms later. The save runs
        // only if no edit arrived after it was posted. Example: an edit at t=0 sets the deadline
        // to 1000; the check at 1500 finds 1000 < 1500 and saves.
        earliestSaveTime = System.currentTimeMillis() + textSaveDelay
        textCheckerHandler.removeCallbacksAndMessages(null)
        textCheckerHandler.postDelayed({
            val currentTime = System.currentTimeMillis()
            if (earliestSaveTime < currentTime) {
                save()
            }
        }, textSaveDelay + 500)
    }

    private fun save() {
        // Without an active session, edits are kept in memory but never written.
        if (!SessionManager.sessionActive()) {
            return
        }
        // A copies text that does not parse as an integer, such as an empty field, is saved as 0.
        val info = GameInfo(note, copiesText.toIntOrNull() ?: 0, cartText, condition, userScore)
        game.info = info
        SessionManager.collectionManager(collectorApp)
            .didUpdateGameInfo(game)
    }

    fun pidInfoText(): String {
        val pids = game.pids()
        val primaryPids = pids.filter { it.primaryRegion }.map { it.pid }
        val secondaryPids = pids.filter { !it.primaryRegion }.map { it.pid }
        // The preferred region's pids come first, then the others under an "other regions"
        // heading, and the result is trimmed. Both branches return directly, so localizedText is
        // reached only in the else case.
        val localizedText =
            when (Preferences.region().releaseRegion()) {
                ReleaseRegion.PalEurope -> {
                    val primaryRLD = secondaryPids.joinToString("\n")
                    return if (primaryPids.isNotEmpty()) {
                        primaryRLD + "\n\n" + context.getString(R.string.otherRegions) + ":\n" + primaryPids.joinToString(
                            "\n"
                        )
                    } else {
                        primaryRLD
                    }.trim()
                }
                ReleaseRegion.NtscUS -> {
                    val primaryRLD = primaryPids.joinToString("\n")
                    return if (secondaryPids.isNotEmpty()) {
                        primaryRLD + "\n\n" + context.getString(R.string.otherRegions) + ":\n" + secondaryPids.joinToString(
                            "\n"
                        )
                    } else {
                        primaryRLD
                    }.trim()
                }
                else -> {
                    ""
                }
            }
        return localizedText
    }

    fun retrieveWikiSummary(
        onSuccess: (summaryText: Spanned) -> Unit,
        onError: () -> Unit
    ) {
        // Without a wiki value, onError is reported and no request is made.
        if (game.wiki == null) {
            onError()
            return
        }
        NetworkCaller.call(
            PGWikiSummaryRequest(game.wiki),
            GlobalSessionManager.httpClient,
            onResponse = { summaryText ->
                if (summaryText.isNullOrBlank()) {
                    onError()
                } else {
                    // The HTML is converted to styled text, and surrounding whitespace is trimmed
                    // before it is handed to onSuccess.
                    onSuccess(Html.fromHtml(summaryText).trim() as Spanned)
                }
            },
            onError = onError
        )
    }

    fun didUpdateUserScore(score: Int) {
        userScore = score
        delayedSave()
    }

    companion object {
        fun releaseDateUnformatted(game: Game, context: Context): String? {
            // Returns null for an unknown date, so callers can hide the field; otherwise Utils
            // formats the YYYYMMDD value.
            if (game.releaseDate == 0) return null
            return Utils.formattedDateFromYYYYMMDD(context, game.releaseDate, true, true)
        }
    }
}
