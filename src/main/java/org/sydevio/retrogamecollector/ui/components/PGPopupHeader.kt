/*
 * Inflates a popup header layout and shows the title of whatever Config is assigned, re-rendering
 * on each assignment.
 */
package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import kotlinx.android.synthetic.main.pgpopup_header.view.*
import org.sydevio.retrogamecollector.R

/**
 * Header view for popup views.
 */
class PGPopupHeader(context: Context, attributeSet: AttributeSet? = null) : RelativeLayout(context, attributeSet) {

    data class Config(val title: String)

    /**
     * The initializer does not run the setter, so the layout's own text stays until config is
     * assigned; assigning null keeps the last title.
     */
    var config: Config? = Config("")
        set(value) {
            field = value
            updateView()
        }

    init {
        inflate(context, R.layout.pgpopup_header, this)
    }

    private fun updateView() {
        config?.let {
            headerTitleView.text = it.title
        }
    }
}
