/*
 * Fetches auction listings for one game and switches that game's auction watch on or off. start
 * runs only once per instance. It builds a search query from the game name and the user's excluded
 * terms, sends it for the region, passes an AuctionsAdapter built from the results to the caller,
 * and then reports the result count through onDidReceiveAuctions. didToggleAuctionWatch registers
 * or unregisters the game and calls its callback only when that fails.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

import android.content.Context
import android.graphics.drawable.Drawable
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGAuctionsRequest
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.uniqueWordsOnly
import org.sydevio.retrogamecollector.viewmodel.AuctionWatchCommunicator

class AuctionsFragmentViewModel (
  private val game: Game,
  val collectorApp: CollectorApp,
  private val region: String,
  val name: String,
  private val thumbnail: Drawable?
) {
  var didStartReceivingData = false
  var onDidReceiveAuctions: ((Int) -> Unit)? = null

  fun auctionWatchActive(): Boolean {
    return AuctionWatchCommunicator.isGameRegistered(game, collectorApp)
  }

  fun start(context: Context, onUpdateAdapter: (AuctionsAdapter) -> Unit) {
    // Auctions are requested only once per view model
    if (didStartReceivingData) {
      return
    }

    didStartReceivingData = true

    // Excluded terms are stored separated by semicolons, and each becomes a minus-prefixed word:
    // "demo;lot;" gives "-demo -lot", and the empty piece is dropped.
    val excludedTerms = collectorApp.settings
      .prefs_EXCLUDEDSEARCHTERMS
      .split(";")
      .filter { it.isNotEmpty() }
      .map { "-$it" }
      .joinToString(" ")

    // A request error runs neither callback. Because the flag is already set, later start calls do
    // not send the request again.
    NetworkCaller.call(PGAuctionsRequest(
      region,
      "$name $excludedTerms".uniqueWordsOnly()
    ), GlobalSessionManager.httpClient, onResponse = { auctions ->
      onUpdateAdapter(AuctionsAdapter(
        context,
        auctions,
        name.uniqueWordsOnly(),
        context.getString(R.string.findMore),
        thumbnail
      ))

      onDidReceiveAuctions?.invoke(auctions.size)
    }, onError = { })
  }

  fun didToggleAuctionWatch(checked: Boolean, context: Context, onError: () -> Unit) {
    val notification = Preferences.auctionWatchNotification()

    // If no notification preference is stored yet, the preference prompt is shown, and the watch
    // update still goes ahead.
    if (notification == null) {
      AuctionWatchCommunicator.showNotificationPreference(context)
    }

    AuctionWatchCommunicator.update(game, collectorApp, checked) { success ->
      if (!success) {
        // The error dialog appears only when a preference already existed, but onError always runs
        // so the fragment can reset its switch.
        if (notification != null) {
          PGDialog.ok(
            context,
            context.getString(R.string.oops),
            context.getString(R.string.serviceRetrievalError)
          ).show()
        }

        onError()
      }
    }
  }
}
