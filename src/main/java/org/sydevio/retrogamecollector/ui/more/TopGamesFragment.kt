/*
 * Shows cover buttons for the rarest and the most valuable game, and reports taps to the delegate
 * together with the matching game from the view model. configure() stores the view model and
 * refreshes the images at once, and in dark mode also the label colours. Because that refresh
 * calls requireView(), configure() must come after the view has been created.
 */
package org.sydevio.retrogamecollector.ui.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.util.Utils

class TopGamesFragment : Fragment() {
    private lateinit var viewModel: TopGamesFragmentViewModel
    var delegate: TopGamesFragmentDelegate? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.topgames_fragment, container, false)

        // The listener reads viewModel when the button is tapped, so it passes whichever game,
        // possibly null, was last supplied through configure().
        view?.findViewById<ImageButton>(R.id.rareImageButton)?.setOnClickListener {
            delegate?.didTapMostRare(viewModel.rareGame)
        }

        view?.findViewById<ImageButton>(R.id.valuableImageButton)?.setOnClickListener {
            delegate?.didTapMostValuable(viewModel.valuableGame)
        }

        return view
    }

    fun configure(
        viewModel: TopGamesFragmentViewModel
    ) {
        this.viewModel = viewModel
        updateView()
    }

    private fun updateView() {
        requireView().findViewById<ImageButton>(R.id.rareImageButton).setImageDrawable(viewModel.rareCoverImage)
        requireView().findViewById<ImageButton>(R.id.valuableImageButton).setImageDrawable(viewModel.valuableCoverImage)

        // Only dark mode changes the label colours; otherwise the colours from the layout are
        // kept.
        if (Utils.darkmodeActive()) {
            requireView().findViewById<TextView>(R.id.mostRareLabel).setTextColor(resources.getColor(R.color.clouds))
            requireView().findViewById<TextView>(R.id.mostValuableLabel).setTextColor(resources.getColor(R.color.clouds))
        }
    }

}
