/*
 * Shows the detail screen's bottom bar and turns taps on its four areas (close, info, budget,
 * extra) into Option values sent to a delegate set by the host.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import org.sydevio.retrogamecollector.R

class GameDetailBottomBarFragment: Fragment() {
  /**
   * Nullable, so any tap made before the host sets the delegate is silently ignored.
   */
  var delegate: GameDetailBottomBarFragmentDelegate? = null

  enum class Option {
    Close, Info, Budget, Extra
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.game_detail_bottom_bar, container, false)
  }

  /**
   * Listeners are attached here through requireView, which needs onCreateView to have returned the
   * inflated layout.
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    requireView().findViewById<ConstraintLayout>(R.id.closeView).setOnClickListener {
      delegate?.didTapBar(Option.Close)
    }

    requireView().findViewById<ConstraintLayout>(R.id.infoView).setOnClickListener {
      delegate?.didTapBar(Option.Info)
    }

    requireView().findViewById<ConstraintLayout>(R.id.budgetView).setOnClickListener {
      delegate?.didTapBar(Option.Budget)
    }

    requireView().findViewById<ConstraintLayout>(R.id.extraView).setOnClickListener {
      delegate?.didTapBar(Option.Extra)
    }
  }
}
