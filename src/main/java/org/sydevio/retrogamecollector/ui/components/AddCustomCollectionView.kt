/*
 * Shows a tappable title-and-icon row; assigning config redraws both, and taps on the container
 * call the current config's onTap.
 */
package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.joanzapata.iconify.widget.IconTextView

import org.sydevio.retrogamecollector.R

class AddCustomCollectionView : RelativeLayout {

    // region Types
    // endregion

    // region Properties

    data class Config(
        val title: String,
        val icon: String?,
        val onTap: () -> Unit
    )

    /**
     * The custom setter does not run for this initial value, so nothing is drawn until config is
     * first assigned.
     */
    var config: Config = Config(title = "", icon = null) {}
        set(value) {
            field = value
            updateView()
        }
    // endregion

    // region Initialisation
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        RelativeLayout.inflate(context, R.layout.overview_custom_collections_view, this)

        // Setup interface listeners
        findViewById<LinearLayout>(R.id.container)?.setOnClickListener {
            // Reads config on each tap, so a later assignment swaps the callback without
            // re-registering the listener.
            config.onTap()
        }
    }
    // endregion

    // region UI

    private fun updateView() {
        findViewById<TextView>(R.id.titleTextView).text = config.title
        // Underscores become hyphens inside braces for Iconify, so "fa_star" shows as "{fa-star}";
        // a null icon gives "{}".
        findViewById<IconTextView>(R.id.iconView).text = "{${config.icon?.replace("_", "-") ?: ""}}"
    }
    // endregion

    // region Action handlers
    // endregion

    // region Helpers
    // endregion
}
