/*
 * Inflates one popup menu entry and, on each Config assignment, shows its title and icon and makes
 * the whole item container run its action.
 */
package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.RelativeLayout
import kotlinx.android.synthetic.main.pgpopup_menu_item.view.*
import org.sydevio.retrogamecollector.R

/**
 * Popup item view displayed inside pg popup views.
 */
class PGPopupItem(context: Context, attributeSet: AttributeSet? = null) : RelativeLayout(context, attributeSet) {

    data class Config(val title: String, val icon: Drawable?, val action: () -> Unit)

    /**
     * The initializer bypasses the setter, so nothing is bound until config is set.
     */
    var config: Config? = Config("", null, {})
        set(value) {
            field = value
            updateView()
        }

    init {
        inflate(context, R.layout.pgpopup_menu_item, this)
    }

    private fun updateView() {
        config?.let {
            iconTitleView.text = it.title
            // A null icon clears the image.
            iconImageView.setImageDrawable(it.icon)

            // A null config leaves the previous title, icon and listener in place.
            itemContainer.setOnClickListener { _ -> it.action() }
        }
    }
}
