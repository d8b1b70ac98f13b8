/*
 * Wraps a single gauge view; assigning config passes the value straight to that gauge.
 */
package org.sydevio.retrogamecollector.ui.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import org.sydevio.retrogamecollector.R

class GaugeFragment : Fragment() {
    /**
     * The setter forwards to the gauge through view!!, so assigning before the view exists throws.
     */
    var config = PGGaugeView.PGGaugeConfig(0, 1)
        set(value) {
            view!!.findViewById<PGGaugeView>(R.id.gaugeView).config = value
        }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.gauge_fragment, container, false)
    }
}
