/*
 * Shows the "more" screen's button grid and reports taps. The view is inflated first; configure
 * then stores the view model and binds the adapter. A tap passes the button type at the tapped
 * index to the delegate. configure needs the created view, because requireView throws before
 * onCreateView has returned one.
 */
package org.sydevio.retrogamecollector.ui.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView

import androidx.fragment.app.Fragment

import org.sydevio.retrogamecollector.R

class MorePadFragment : Fragment() {
    /**
     * When this is null, taps are ignored.
     */
    var delegate: MorePadFragmentDelegate? = null
    private lateinit var viewModel: MorePadFragmentViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.buttonpad_fragment, container, false)
    }

    fun configure(viewModel: MorePadFragmentViewModel) {
        this.viewModel = viewModel
        /** Update the view as needed */
        updateView()
    }

    private fun updateView() {
        // padButtonDefinitions and buttonTypes come from the same list in the same order, so a
        // grid index picks the matching type.
        requireView().findViewById<GridView>(R.id.gridView).adapter = ButtonPadAdapter(viewModel.padButtonDefinitions, this.context!!)
        requireView().findViewById<GridView>(R.id.gridView)
            .onItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>?, _: View?, index: Int, _: Long ->
            delegate?.didSelectMorePad(viewModel.buttonTypes[index])
        }
    }
}
