/*
 * Shows a game's auction listings in a horizontal list, with a loading placeholder, an
 * auction-watch switch and a badge counting new watched auctions. The host must call configure
 * once the view exists, because it dereferences view!!, and then call start. start asks the view
 * model for an adapter and replaces the placeholder with the list when the adapter arrives. Taps
 * on listings, on the more tile and on both watch buttons go to the delegate. resetToggle and the
 * switch listener share the updatingToggle flag, so that setting the switch from code does not
 * send a toggle back to the view model.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.joanzapata.iconify.widget.IconButton
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.util.tint

class AuctionsFragment : Fragment() {
  var delegate: AuctionsFragmentDelegate? = null
  private var viewModel: AuctionsFragmentViewModel? = null
  /**
   * True only while resetToggle is setting the switch, so the listener can tell changes made in
   * code from user taps.
   */
  private var updatingToggle = false

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.auctions_overview, container, false)
  }

  override fun onResume() {
    super.onResume()

    updateAuctionWatchBadge()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) { super.onActivityCreated(savedInstanceState)
    val rv = view!!.findViewById<RecyclerView>(R.id.auctionsRecyclerView)
    rv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    val clouds = ContextCompat.getColor(requireContext(), R.color.clouds)
    val belizeHole = ContextCompat.getColor(requireContext(), R.color.belizeHole)
    val uncheckedTrackColor = ContextCompat.getColor(requireContext(), R.color.transparentBlack)

    view!!.findViewById<SwitchCompat>(R.id.auctionWatchToggle).tint(clouds, uncheckedTrackColor, belizeHole)
  }

  fun configure(delegate: AuctionsFragmentDelegate, viewModel: AuctionsFragmentViewModel) {
    view!!.apply {
      findViewById<LinearLayout>(R.id.loadingContainer).visibility = View.VISIBLE
      findViewById<RecyclerView>(R.id.auctionsRecyclerView).visibility = View.GONE
    }

    view!!.findViewById<SwitchCompat>(R.id.auctionWatchToggle)
      .setOnCheckedChangeListener { switch, isChecked ->
        // Ignore changes made programmatically by resetToggle()
        if (updatingToggle) {
          return@setOnCheckedChangeListener
        }

        // When the view model reports a failed update, resetToggle moves the switch back to the
        // registration state the view model reports.
        viewModel.didToggleAuctionWatch(isChecked, requireContext()) {
          resetToggle()
        }
      }

    // This button and the icon button below call the same delegate method.
    view!!.findViewById<Button>(R.id.auctionWatchButton).setOnClickListener {
      delegate.didTapAuctionWatch()
    }

    view!!.findViewById<IconButton>(R.id.openButton).setOnClickListener {
      delegate.didTapAuctionWatch()
    }

    this.delegate = delegate
    this.viewModel = viewModel

    resetToggle()

    updateAuctionWatchBadge()
  }

  private fun resetToggle() {
    if (view?.findViewById<SwitchCompat>(R.id.auctionWatchToggle) != null) {
      updatingToggle = true

      // Before configure has set a view model, the switch is shown as off.
      view!!.findViewById<SwitchCompat>(R.id.auctionWatchToggle).isChecked = viewModel?.auctionWatchActive() ?: false

      updatingToggle = false
    }
  }

  private fun updateAuctionWatchBadge() {
    if (view?.findViewById<CardView>(R.id.auctionWatchBadge) != null &&
      view?.findViewById<TextView>(R.id.auctionWatchBadgeLabel) != null) {
      // A count of 3 shows the badge with "3". A count of 0 hides the card, though its label is
      // still set to "0".
      val count = Preferences.auctionWatchAuctionsSinceLastViewed()

      view!!.findViewById<CardView>(R.id.auctionWatchBadge).visibility = if(count > 0) View.VISIBLE else View.GONE
      view!!.findViewById<TextView>(R.id.auctionWatchBadgeLabel).text = count.toString()
    }
  }

  fun start() {
    // Does nothing until configure has stored a view model, and the view model itself ignores
    // repeated start calls.
    viewModel?.start(requireContext()) { auctionsAdapter ->
      if (this.isDetached || !this.isAdded) {
        return@start
      }

      view!!.apply {
        findViewById<LinearLayout>(R.id.loadingContainer).visibility = View.GONE
        findViewById<RecyclerView>(R.id.auctionsRecyclerView).visibility = View.VISIBLE
      }

      auctionsAdapter.onTapAuction = { auction ->
        delegate?.didTapAuction(viewModel?.name, auction)
      }

      auctionsAdapter.onTapMoreAuctionsTile = {
        delegate?.didTapMoreAuctions()
      }

      view!!.findViewById<RecyclerView>(R.id.auctionsRecyclerView).adapter = auctionsAdapter
    }
  }
}
