/*
 * Builds the state for one game's detail screen by creating a child view model for each section
 * (state lists, cover, state, checklist, auctions, pricing, budget tracker, details), all sharing
 * the same context, game and app. Kotlin runs property initializers in declaration order, and some
 * children depend on earlier ones: the state lists' game type becomes the region tags passed to
 * the cover model, and the cover's primary thumbnail is passed to the auctions model. The
 * remaining methods supply header text, visibility flags and dialogs. Cover refreshes report back
 * through a callback with an optional error dialog.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import java.io.ByteArrayOutputStream
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.ContentUpdateHandler
import org.sydevio.retrogamecollector.datasource.indicativeColor
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.isComplex
import org.sydevio.retrogamecollector.ui.budgettracker.GameBudgetTrackerViewModel
import org.sydevio.retrogamecollector.ui.components.ExternalPartyHelper
import org.sydevio.retrogamecollector.ui.components.TagView
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.viewmodel.GameCoverFragmentViewModel
import org.sydevio.retrogamecollector.viewmodel.GameDetailsFragmentViewModel
import org.sydevio.retrogamecollector.viewmodel.GamePricingFragmentViewModel
import org.sydevio.retrogamecollector.viewmodel.GameStateCheckListViewModel
import org.sydevio.retrogamecollector.viewmodel.GameStateFragmentViewModel
import org.sydevio.retrogamecollector.viewmodel.GameStateListsViewModel

class GameDetailActivityViewModel(
  val context: Context,
  val collectorApp: CollectorApp,
  val game: Game,
  onMessage: (PGDialog) -> Unit
) {
  val stateOptionText = context.getString(R.string.quantities)
  val searchName = game.name
  val stateListsViewModel = GameStateListsViewModel(context, game, collectorApp, onMessage)

  /**
   * Gives at most one tag. Normal maps to null, which filterNotNull drops, so the list is empty.
   * For example, PALExclusive gives a single Main tag with the text "PAL Exclusive".
   */
  private val regionTags = listOf(when (stateListsViewModel.gameType) {
    GameStateListsViewModel.GameType.NTSCExclusive -> "NTSC Exclusive"
    GameStateListsViewModel.GameType.PALExclusive -> "PAL Exclusive"
    GameStateListsViewModel.GameType.Unlicensed -> "Unlicensed"
    GameStateListsViewModel.GameType.Normal -> null
  }).filterNotNull().map { TagView.Config(it, TagView.TagType.Main) }

  /**
   * Must stay below regionTags and stateListsViewModel, because both must already be initialized
   * when this line runs.
   */
  val coverViewModel = GameCoverFragmentViewModel(game, collectorApp, regionTags)
  val stateViewModel = GameStateFragmentViewModel(context, game, true, collectorApp)
  val stateCheckListViewModel = GameStateCheckListViewModel(context, game, collectorApp)
  /**
   * The search text is the app's searchName and the game name joined by one space. The thumbnail
   * comes from coverViewModel, so this must be declared after it.
   */
  val auctionsViewModel = AuctionsFragmentViewModel(
    game,
    collectorApp,
    Preferences.region().toString(),
    "${collectorApp.searchName()} $searchName",
    coverViewModel.primaryThumbnail()
  )
  /**
   * This is a var so resetPricingViewModel can swap in a fresh instance. Anything holding the
   * earlier reference keeps the old one.
   */
  var pricingViewModel = GamePricingFragmentViewModel(game, context, collectorApp)
  val budgetTrackerViewModel = GameBudgetTrackerViewModel(game, context, collectorApp)
  val detailsViewModel = GameDetailsFragmentViewModel(context, game, collectorApp)

  fun title(): String {
    return "${game.name}"
  }

  /**
   * Returns null when the publisher is empty or only whitespace, which lets the caller hide the
   * subtitle. The prefix string is read from the application context, not the context held here.
   */
  fun subtitle(): String? {
    return if (game.publisher.isBlank()) {
      null
    } else {
      "${CollectorApplication.appContext().getString(R.string.by)} ${game.publisher}"
    }
  }

  fun canShowAuctions(): Boolean {
    return Utils.auctionsSupported()
  }

  fun editButtonsVisible(): Boolean {
    return game.isCustom
  }

  fun coverMenuActive(): Boolean {
    return coverViewModel.hasCustomCover()
  }

  fun resetPricingViewModel() {
    pricingViewModel = GamePricingFragmentViewModel(game, context, collectorApp)
  }

  fun customSearchDialog(action: (ExternalPartyHelper.Action) -> Unit): PGDialog {
    return ExternalPartyHelper.eBayCustomSearchDialog(context, game, collectorApp, action)
  }

  /**
   * The game is deleted only if the user picks the yes branch. onClose runs after deleteCustomGame
   * returns, so the caller can dismiss the screen once the game is gone.
   */
  fun deletionDialog(onClose: () -> Unit): PGDialog {
    val deleteTitle = context.getString(R.string.delete)
    val deleteMessage =
      context.getString(R.string.deleteConfirmation)

    return PGDialog.yesno(context, deleteTitle, deleteMessage) {
      val manager = SessionManager.collectionManager(collectorApp)
      manager.deleteCustomGame(game, false)
      onClose()
    }
  }

  fun showQuantitiesDetailByDefault() : Boolean {
    return game.quantities.isComplex()
  }

  fun headerColor(): Int? {
    return game.indicativeColor()
  }

  /**
   * The callback always fires once the download reports back: with an ok dialog built from the
   * oops and serviceRetrievalError strings on failure, or with null on success, so the caller can
   * refresh and show a dialog only when one is given.
   */
  fun requestCoverUpdate(onRefresh: (PGDialog?) -> Unit) {
    ContentUpdateHandler.downloadCover(game, collectorApp, true) { success ->
      if (!success) {
        val title = context.getString(R.string.oops)
        val message = context.getString(R.string.serviceRetrievalError)
        onRefresh(PGDialog.ok(context, title, message))
      } else {
        onRefresh(null)
      }
    }
  }

  companion object {
    /**
     * The cast throws ClassCastException for any Drawable that is not a BitmapDrawable. The bitmap
     * is compressed to JPEG at quality 90, and NO_WRAP yields a single line of Base64 with no line
     * breaks.
     */
    private fun base64(drawable: Drawable): String {
      val bitmap: Bitmap = (drawable as BitmapDrawable).bitmap
      val byteArrayOutputStream: ByteArrayOutputStream = ByteArrayOutputStream()
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)
      return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)
    }
  }
}
