/*
 * Shows a widgets cell whose vertical list and optional configure button are driven by a view
 * model handed in through configure. The layout is inflated in onCreateView, and configure must
 * run after that, because each of its view lookups goes through this.view and does nothing while
 * the view is null.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.sydevio.retrogamecollector.R

class WidgetsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.overview_widgets_cell, container, false)
    }

    private var viewModel: OverviewWidgetsViewModel? = null

    fun configure(
        viewModel: OverviewWidgetsViewModel
    ) {
        this.viewModel = viewModel

        // The button row is collapsed with GONE when the view model turns it off, so it takes no
        // space.
        this.view?.findViewById<LinearLayout>(R.id.configureButton)?.visibility = if (viewModel.showWidgetsConfigButton()) View.VISIBLE else View.GONE

        this.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter =
            OverviewWidgetsViewModelAdapter(
                requireContext(),
                viewModel
            )

        this.view?.findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager =
            LinearLayoutManager(this.context, androidx.recyclerview.widget.RecyclerView.VERTICAL, false)

        // Lets the list scroll together with an enclosing scrolling parent instead of on its own.
        this.view?.findViewById<RecyclerView>(R.id.recyclerView)?.isNestedScrollingEnabled = false
    }
}
