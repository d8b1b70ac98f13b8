/*
 * Parent screen for the gauge, value cards and top-games child fragments, all found by id in its
 * layout. Once its view is created it asks the delegate for data; the delegate answers by calling
 * configure, which passes each configuration to the matching child. A delegate set before the view
 * is created is therefore what starts the configuration.
 */
package org.sydevio.retrogamecollector.ui.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.ui.more.CollectionValueView.Config

class MainStatisticsFragment : Fragment() {
    var delegate: MainStatisticsFragmentDelegate? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.more_main_statistics_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If no delegate is set yet, nothing asks for configuration at this point.
        delegate?.readyToConfigureMainFragment()
    }

    fun configure(
            gaugeConfig: PGGaugeView.PGGaugeConfig,
            primaryValuesConfig: Config?,
            secondaryValuesConfig: Config?,
            topGamesFragmentViewModel: TopGamesFragmentViewModel,
            delegate: MainStatisticsFragmentDelegate
    ) {
        // The delegate is stored even when the fragment is not added, so the later onViewCreated
        // can still send readyToConfigureMainFragment.
        this.delegate = delegate
        // Before the fragment is added the child fragments cannot be looked up, so only the
        // delegate is recorded.
        if (!isAdded) return

        (childFragmentManager.findFragmentById(R.id.gaugeFragment) as GaugeFragment).config = gaugeConfig

        (childFragmentManager.findFragmentById(R.id.collectionValuesFragment) as CollectionValuesFragment).delegate = delegate
        (childFragmentManager.findFragmentById(R.id.collectionValuesFragment) as CollectionValuesFragment)
                .configure(primaryValuesConfig, secondaryValuesConfig)

        (childFragmentManager.findFragmentById(R.id.topGamesFragment) as TopGamesFragment).configure(topGamesFragmentViewModel)
        (childFragmentManager.findFragmentById(R.id.topGamesFragment) as TopGamesFragment).delegate = delegate
    }
}
