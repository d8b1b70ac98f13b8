/*
 * Builds a row of popup items, creating one PGPopupItem per item config and rebuilding the whole
 * row each time config is assigned.
 */
package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import kotlinx.android.synthetic.main.pgpopup_menu_row.view.*
import org.sydevio.retrogamecollector.R

/**
 * Popup row view contains popup items displayed inside pg popup views.
 */
class PGPopupRow(context: Context, attributeSet: AttributeSet? = null) : RelativeLayout(context, attributeSet) {


    data class Config(val itemConfigs: List<PGPopupItem.Config>)

    var config: Config? = Config(listOf())
        set(value) {
            field = value
            updateView()
        }

    init {
        inflate(context, R.layout.pgpopup_menu_row, this)
    }

    private fun updateView() {
        // Clearing first stops a reassignment from appending duplicates; a null config leaves the
        // row empty.
        popuprowlayout.removeAllViews()
        config?.let {
            it.itemConfigs.forEach { config ->
                val item = PGPopupItem(context)

                item.config = config

                // Items appear in the list's order.
                popuprowlayout.addView(item)
            }
        }
        popuprowlayout.invalidate()
    }

}
