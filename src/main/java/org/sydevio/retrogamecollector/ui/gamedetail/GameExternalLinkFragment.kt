/*
 * Inflates a set of link buttons and forwards their presses to an optional delegate. The YouTube
 * button reports a tap, while the eBay button reports both a tap and a long press. Listeners are
 * attached in onActivityCreated, after the view exists, and with no delegate set, every press is
 * silently ignored.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import org.sydevio.retrogamecollector.R

class GameExternalLinkFragment : Fragment() {

    var delegate: GameExternalLinkFragmentDelegate? = null

    // Lifecycle
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.game_externallinks_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Youtube
        requireView().findViewById<ImageButton>(R.id.youTubeButton).setOnClickListener {
            delegate?.didTapYouTube()
        }

        requireView().findViewById<ImageButton>(R.id.ebayButton).setOnClickListener {
            delegate?.didTapEBay()
        }

        requireView().findViewById<ImageButton>(R.id.ebayButton).setOnLongClickListener {
            delegate?.didLongTapEBay()
            // Returning true marks the long press as consumed, so the eBay button's ordinary click
            // does not also fire.
            return@setOnLongClickListener true
        }
    }
}
