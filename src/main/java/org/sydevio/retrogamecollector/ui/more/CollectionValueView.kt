/*
 * Shows a card with a count, a title and a subtitle, refreshing every label and the card
 * background whenever config is assigned. The layout is inflated in the constructor, so the child
 * views exist before any config is set.
 */
package org.sydevio.retrogamecollector.ui.more

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.datasource.ColorPalette

class CollectionValueView : RelativeLayout {
    /**
     * The initial value is not pushed to the labels, because the setter runs only on assignment;
     * the labels keep their layout contents until the first assignment.
     */
    var config: Config = Config(0, "", "")
        set(value) {
            field = value;
            updateView()
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.collection_value_view, this)
    }

    private fun updateView() {
        findViewById<TextView>(R.id.headerLabel).text = config.title
        findViewById<TextView>(R.id.subtitleLabel).text = config.subtitle

        findViewById<TextView>(R.id.countLabel).text = config.count.toString()
        // The background is reapplied from the palette on every update, not only once at
        // construction.
        findViewById<androidx.cardview.widget.CardView>(R.id.cardView).setCardBackgroundColor(
                resources.getColor(ColorPalette.UIBackground.color())
        )
    }

    data class Config(val count: Int, val title: String, val subtitle: String)
}
