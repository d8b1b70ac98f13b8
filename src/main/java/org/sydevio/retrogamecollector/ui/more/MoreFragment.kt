/*
 * Shows a "more" screen with a pager of gauge, value and top-game pages, a collection history
 * graph and a button pad, all fed from one MoreFragmentViewModel built from the CollectorApp given
 * to newInstance. onViewCreated creates the view model, wires the pager and its dot indicator, and
 * configures the graph fragment once layout has run. refresh then pushes fresh configs into the
 * pager adapter and the pad fragment. It runs again on resume, on tab switch, when child fragments
 * report they are ready and after the wanted-value settings screen returns RESULT_OK. Child
 * fragments report taps through the delegate interfaces implemented here, which are routed to
 * ActivityCoordinator screens.
 */
package org.sydevio.retrogamecollector.ui.more

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import kotlinx.android.synthetic.main.more_fragment.*

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.LoginCoordinator
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.ui.collectionlist.CollectorContainerProtocol
import org.sydevio.retrogamecollector.util.DeviceInfo
import org.sydevio.retrogamecollector.util.Utils

class MoreFragment : Fragment(), CollectorContainerProtocol, CollectionValuesFragmentDelegate,
    TopGamesFragmentDelegate, CollectionHistoryFragmentDelegate, MorePadFragmentDelegate,
    MorePagerAdapterDelegate {

  /**
   * Set by newInstance; when it is null, onViewCreated returns before the view model exists, so
   * the next refresh restarts the app.
   */
  var collectorApp: CollectorApp? = null

  var icon: Drawable? = null

  /**
   * Stays unset whenever collectorApp is null, which is why refresh checks isInitialized before
   * using it.
   */
  private lateinit var viewModel: MoreFragmentViewModel

  var delegate: MoreFragmentDelegate? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.more_fragment, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // An early return here skips all view setup, including the pager, the listeners and the first
    // refresh.
    val collectorApp = collectorApp ?: return

    collectorApp?.let {
      viewModel = MoreFragmentViewModel(requireContext(), it)
    }

    viewPager.adapter = MorePagerAdapter(requireContext(), childFragmentManager, this)
    dotsIndicator.setViewPager(viewPager)
    dotsIndicator.setDotIndicatorColor(
      resources.getColor(
        if (Utils.darkmodeActive()) R.color.clouds else R.color.midnightBlue
      )
    )

    // This listener fires on each global layout change, so the graph fragment is reconfigured and
    // its delegate reassigned each time. measuredHeight is only meaningful after layout, which is
    // why the small-screen check is made here.
    view.viewTreeObserver.addOnGlobalLayoutListener {
      // Skips callbacks that arrive once the fragment is no longer added, when
      // childFragmentManager is not usable.
      if (!isAdded) return@addOnGlobalLayoutListener
      (childFragmentManager.findFragmentById(R.id.collectionGraphFragment) as CollectionHistoryFragment).let { collectionHistoryFragment ->
        if (!collectionHistoryFragment.isAdded) return@let
        // The graph is hidden on small screens
        collectionHistoryFragment.view?.visibility =
          if (DeviceInfo.isSmallDevice(view.measuredHeight)) View.GONE else View.VISIBLE
        collectionHistoryFragment.configureWith(viewModel.collectionHistoryFragmentViewModel)
        collectionHistoryFragment.view?.setOnClickListener { ActivityCoordinator.openSettingsGraph(this) }
        collectionHistoryFragment.delegate = this@MoreFragment
      }
    }

    overviewButton.setOnClickListener {
      ActivityCoordinator.openOverview(requireContext())
    }

    mainLayout.setBackgroundColor(
      resources.getColor(
        if (Utils.darkmodeActive()) R.color.midnightBlueTransparent else R.color.transparentClouds
      )
    )

    // When Utils.isAndroid7OrOlder() is true, this drawable is not set and the image view keeps
    // whatever the layout gives it.
    if (!Utils.isAndroid7OrOlder()) {
      backgroundImageView.setImageDrawable(
        ContextCompat.getDrawable(
          requireContext(),
          R.drawable.collectionlist_background
        )
      )
    }
    // In dark mode the image is tinted midnight blue, matching the dot and background colour
    // choices above.
    if (Utils.darkmodeActive()) {
      backgroundImageView.backgroundTintList = ColorStateList.valueOf(
        resources.getColor(R.color.midnightBlue)
      )
    }
    overviewButton.setImageDrawable(icon)
    // The first refresh runs here, and onResume runs it again right after.
    refresh()
  }

  override fun onResume() {
    super.onResume()
    refresh()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // A cancelled or failed settings screen leaves the display unchanged.
    if (resultCode != Activity.RESULT_OK) {
      return
    }
    when (requestCode) {
      ActivityCoordinator.settingsWantedValueResultCode -> refresh()
      // After graph settings change, only the graph is rebuilt: the view model's graph state is
      // reset and the graph fragment is reconfigured directly, without a full refresh.
      ActivityCoordinator.settingsGraphResultCode -> {
        viewModel.resetGraph()
        val collectionHistoryFragment =
            childFragmentManager.findFragmentById(R.id.collectionGraphFragment) as CollectionHistoryFragment
        collectionHistoryFragment.configureWith(viewModel.collectionHistoryFragmentViewModel)
      }
    }
  }

  private fun refresh() {
    // Without a view model the fragment can't show anything, so the app is restarted
    if (!this::viewModel.isInitialized) {
      // context!! throws if the fragment is not attached at this point.
      ActivityCoordinator.appRestart(context!!)
      return
    }
    this.viewModel.refresh()
    // The safe cast means an adapter of any other type is left unconfigured.
    viewPager.adapter?.let {
      (it as? MorePagerAdapter)?.configure(
        this.viewModel.gaugeConfig(),
        this.viewModel.valuesConfig(), this.viewModel.topGamesFragmentViewModel
      )
    }
    // A new MorePadFragmentViewModel is built on every refresh, and the pad's delegate is
    // reassigned each time.
    val morePadFragment = childFragmentManager.findFragmentById(R.id.morePadFragment) as MorePadFragment
    morePadFragment.configure(
      MorePadFragmentViewModel(
        requireContext(),
        this.viewModel.collectorApp
      )
    )
    morePadFragment.delegate = this
  }

  override fun didSwitchToTab() {
    refresh()
  }

  override fun didRequestCollectionValueCalculationInfo() {
    viewModel.collectionCalculationDialog.show()
  }

  override fun didRequestWantedValueCalculationInfo() {
    ActivityCoordinator.openSettingsWantedValue(this)
  }

  override fun readyToConfigureSecondaryFragment() {
    refresh()
  }

  override fun readyToConfigureMainFragment() {
    refresh()
  }

  /**
   * A null game is ignored, and nothing opens when collectorApp is null.
   */
  override fun didTapMostRare(game: Game?) {
    val selectedGame = game ?: return
    collectorApp?.let {
      ActivityCoordinator.openGameDetail(selectedGame, it, requireActivity())
    }
  }

  override fun didTapMostValuable(game: Game?) {
    val selectedGame = game ?: return
    collectorApp?.let {
      ActivityCoordinator.openGameDetail(selectedGame, it, requireActivity())
    }
  }

  override fun didTapOnGraph() {
    ActivityCoordinator.openSettingsGraph(this)
  }

  override fun didSelectMorePad(item: MorePadFragmentViewModel.PadButtonType) {
    context?.let { context ->
      when (item) {
        MorePadFragmentViewModel.PadButtonType.PopularGames -> ActivityCoordinator.openInternalBrowser(context, viewModel.popularGamesTitle, viewModel.popularGamesUrl())
        // Spacer buttons do nothing when tapped.
        MorePadFragmentViewModel.PadButtonType.Spacer -> { }
        MorePadFragmentViewModel.PadButtonType.AddCustomGame -> collectorApp?.let { ActivityCoordinator.openAddCustomGame(requireActivity(), app = it) }
        MorePadFragmentViewModel.PadButtonType.TrophyRoom -> collectorApp?.let { ActivityCoordinator.openTrophyRoom(context, it) }
        // Unlike the other cases, this passes collectorApp to LoginCoordinator even when it is
        // null.
        MorePadFragmentViewModel.PadButtonType.OnlineCollection -> LoginCoordinator.start(context, collectorApp)
        MorePadFragmentViewModel.PadButtonType.BudgetTracker -> collectorApp?.let { ActivityCoordinator.openBudgetTracker(context, it) }
        MorePadFragmentViewModel.PadButtonType.OtherSystems -> ActivityCoordinator.openOverview(context)
        MorePadFragmentViewModel.PadButtonType.Help -> viewModel.helpDialog().show()
        MorePadFragmentViewModel.PadButtonType.Settings -> collectorApp?.let { ActivityCoordinator.openSettings(context, it) }
      }
    }
  }

  companion object {

    /**
     * Instances not made here have neither collectorApp nor icon, so their view setup stops at the
     * null check in onViewCreated.
     */
    fun newInstance(app: CollectorApp, icon: Drawable?): MoreFragment {
      val fragment = MoreFragment()
      fragment.collectorApp = app
      fragment.icon = icon
      return fragment
    }
  }

}
