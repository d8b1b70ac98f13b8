/*
 * Shows five collection value views and fills them from the configs passed to configure(). Configs
 * that arrive before the view exists are dropped, but the delegate is still kept. Once
 * onViewCreated runs, the fragment marks itself ready and notifies that delegate, which can then
 * call configure() again so the configs are applied.
 */
package org.sydevio.retrogamecollector.ui.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import org.sydevio.retrogamecollector.R

class SecondaryStatisticsFragment: Fragment() {

    /**
     * Stays false until onViewCreated and keeps configure() from calling requireView() before a
     * view exists.
     */
    private var readyForConfig = false
    var delegate: SecondaryStatisticsFragmentDelegate? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.more_secondary_statistics_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        readyForConfig = true
        delegate?.readyToConfigureSecondaryFragment()
    }

    fun configure(
        gameValuesConfig: CollectionValueView.Config?,
        hardwareValuesConfig: CollectionValueView.Config?,
        consoleValuesConfig: CollectionValueView.Config?,
        controllerValuesConfig: CollectionValueView.Config?,
        accessoryValuesConfig: CollectionValueView.Config?,
        delegate: SecondaryStatisticsFragmentDelegate
    ) {
        // Stored before the readiness check so that the later ready callback reaches this
        // delegate.
        this.delegate = delegate
        if (!readyForConfig) {
            return
        }

        // A null config leaves that view's current config unchanged.
        gameValuesConfig?.let {
            requireView().findViewById<CollectionValueView>(R.id.gameValuesView).config = it
        }
        hardwareValuesConfig?.let {
            requireView().findViewById<CollectionValueView>(R.id.hardwareValuesView).config = it
        }
        consoleValuesConfig?.let {
            requireView().findViewById<CollectionValueView>(R.id.consoleValuesView).config = it
        }
        controllerValuesConfig?.let {
            requireView().findViewById<CollectionValueView>(R.id.controllerValuesView).config = it
        }
        accessoryValuesConfig?.let {
            requireView().findViewById<CollectionValueView>(R.id.accessoryValuesView).config = it
        }
    }
}
