/*
 * Hosts the primary and secondary value cards and forwards taps on each to the delegate. configure
 * reads view with !!, so call it only after onCreateView has returned a view.
 */
package org.sydevio.retrogamecollector.ui.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.ui.more.CollectionValueView.Config

class CollectionValuesFragment : Fragment() {
    var delegate: CollectionValuesFragmentDelegate? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.collection_values_fragment, container, false)
    }

    fun configure(primaryConfig: Config?, secondaryConfig: Config?) {
        // A null config leaves that card unchanged.
        primaryConfig?.let { view!!.findViewById<CollectionValueView>(R.id.primaryValuesView).config = it }
        secondaryConfig?.let { view!!.findViewById<CollectionValueView>(R.id.secondaryValuesView).config = it }
        // The listeners read delegate when a tap happens, so a delegate assigned after configure
        // still receives the taps.
        view!!.findViewById<CollectionValueView>(R.id.primaryValuesView).setOnClickListener { this.delegate?.didRequestCollectionValueCalculationInfo() }
        view!!.findViewById<CollectionValueView>(R.id.secondaryValuesView).setOnClickListener { this.delegate?.didRequestWantedValueCalculationInfo() }
    }
}
