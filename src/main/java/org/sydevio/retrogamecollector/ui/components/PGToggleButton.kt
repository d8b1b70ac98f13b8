/*
 * A card-styled on/off button driven entirely by a Config. Assigning config replaces it and
 * repaints the view. A click flips active on the current Config in place, passes the new state to
 * onToggle, then repaints. updateView derives the title, icon and all colors from config, so the
 * view always matches the active flag.
 */
package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import org.sydevio.retrogamecollector.R

class PGToggleButton(context: Context, attributeSet: AttributeSet) : RelativeLayout(context, attributeSet) {

    data class Config(val title: String, var active: Boolean, val icon: Drawable?, val onToggle: (Boolean) -> Unit )

    /**
     * The default has an empty title, no icon, an inactive state and a no-op callback, so clicks
     * before configuration only change the colors.
     */
    var config: Config = Config("", false, null) {}
        set(value) {
            field = value
            updateView()
        }

    init {
        inflate( context, R.layout.pg_toggle_button, this)
        findViewById<CardView>(R.id.button)?.setOnClickListener {
            // active is mutated on the Config object itself, so a caller holding the same instance
            // sees the new state.
            config.active = !config.active
            // onToggle runs before the repaint, so the view still shows the old colors while the
            // callback executes.
            config.onToggle( config.active )
            updateView()
        }
    }

    private fun updateView() {
        findViewById<TextView>(R.id.titleTextView).text = config.title
        findViewById<ImageView>(R.id.imageView).setImageDrawable(config.icon)
        findViewById<CardView>(R.id.buttonBorderView).setCardBackgroundColor( if ( config.active) context.getColor( R.color.transparentClouds) else context.getColor( R.color.transparent) )
        findViewById<CardView>(R.id.button).setCardBackgroundColor(
            if (config.active) context.getColor(R.color.belizeHole)
            else context.getColor(R.color.asbestosLight)
        )
        findViewById<TextView>(R.id.titleTextView).setTextColor( if ( config.active) context.getColor( R.color.clouds) else context.getColor( R.color.asbestosDark) )
    }
}
