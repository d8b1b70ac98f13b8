/*
 * Shows a game's wanted and for-sale switches and its collection-state button, and reports user
 * changes to a delegate. The view model is nullable and every read uses a safe call, so with no
 * model both switches show unchecked and the button title is empty. Switch changes are written to
 * the view model first, and then the delegate is told. updateState is public so that the owner can
 * refresh the button title after the state changes.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import info.hoang8f.widget.FButton
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.util.tint
import org.sydevio.retrogamecollector.viewmodel.GameStateFragmentViewModel

class GameStateFragment : Fragment() {
    var delegate: GameStateFragmentDelegate? = null
    var viewModel: GameStateFragmentViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        val rootView = inflater.inflate(R.layout.game_state_fragment, container, false)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // context!! throws if the fragment is not attached to a context.
        val inactiveSwitchColor = ContextCompat.getColor(context!!, R.color.clouds)
        val activeSwitchColor = ContextCompat.getColor(context!!, R.color.belizeHole)
        val unsetBackgroundColor = ContextCompat.getColor(context!!, R.color.transparentBlack)
        // Both switches get the same three colors, in the order inactive, unset background,
        // active.
        requireView().findViewById<SwitchCompat>(R.id.wantedSwitch).tint(inactiveSwitchColor, unsetBackgroundColor, activeSwitchColor)
        requireView().findViewById<SwitchCompat>(R.id.forSaleSwitch).tint(inactiveSwitchColor, unsetBackgroundColor, activeSwitchColor)

        // The view model is updated before the delegate is called, so the delegate sees the new
        // value.
        requireView().findViewById<SwitchCompat>(R.id.wantedSwitch).setOnCheckedChangeListener { compoundButton, isChecked ->
            viewModel?.setWantedTo(isChecked)
            delegate?.didUpdateState()
        }

        requireView().findViewById<SwitchCompat>(R.id.forSaleSwitch).setOnCheckedChangeListener { compoundButton, isChecked ->
            viewModel?.setForSaleTo(isChecked)
            delegate?.didUpdateState()
        }

        requireView().findViewById<FButton>(R.id.collectionStateButton).setOnClickListener {
            delegate?.didRequestStateList()
        }
        // Returning true consumes the long press, so the state list is not also requested.
        requireView().findViewById<FButton>(R.id.collectionStateButton).setOnLongClickListener {
            delegate?.didRequestQuantitiesOverview()
            true
        }

        requireView().findViewById<FButton>(R.id.listsButton).setOnClickListener {
            delegate?.didRequestLists()
        }

        updateState()
    }

    // - Data Binding

    fun configureWith(viewModel: GameStateFragmentViewModel) {
        this.viewModel = viewModel
        updateView()
    }

    private fun updateView() {
        // This setter fires the change listeners from onActivityCreated only when the value
        // actually changes, and they then write to the view model and call didUpdateState.
        requireView().findViewById<SwitchCompat>(R.id.wantedSwitch).isChecked = this.viewModel?.isWanted ?: false
        requireView().findViewById<SwitchCompat>(R.id.forSaleSwitch).isChecked = this.viewModel?.isForSale ?: false
    }

    fun updateState() {
        requireView().findViewById<FButton>(R.id.collectionStateButton).text = this.viewModel?.collectionStateButtonTitle() ?: ""
    }

}
