/*
 * Displays a rounded stamp with an icon and a title, restyled each time `config` is assigned. The
 * setter stores the value and calls `updateView()`, which sets both texts and chooses colours from
 * two inputs: whether the palette prefers borders, and whether dark mode is active and not
 * ignored. Assigning `null` leaves the current look unchanged.
 */
package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.joanzapata.iconify.widget.IconTextView

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.datasource.ColorPalette
import org.sydevio.retrogamecollector.util.Utils

class RoundedIconTextStamp(context: Context, attributeSet: AttributeSet? = null): RelativeLayout(context, attributeSet)
{
    data class Config(
        val title: String,
        val textIcon: String?,
        val colorOverride: Int? = null,
        val ignoreDarkMode: Boolean = false
    )

    init
    {
        inflate(context, R.layout.rounded_icon_text_stamp, this)
    }

    /**
     * The initial value bypasses the setter, so the layout is not styled until `config` is first
     * assigned. The `init` block above runs first, so the views exist by then.
     */
    var config: Config? = Config("", null)
    set(value)
    {
        field = value
        updateView()
    }

    private fun updateView()
    {
        // With `ignoreDarkMode` set, the light colours are always used, even when dark mode is on.
        config?.let { config: Config ->

            val isDarkMode = (!config.ignoreDarkMode && Utils.darkmodeActive())

                    val titleTextView = findViewById<TextView>(R.id.titleTextView)
                    val iconLabel = findViewById<IconTextView>(R.id.iconLabel)
                    val cardView = findViewById<CardView>(R.id.cardView)
                    val bordercardView = findViewById<CardView>(R.id.bordercardView)

                    titleTextView.text = config.title
                    // The result is Iconify markup, for example "fa_star" becomes "{fa-star}". A
                    // null icon yields "{}".
                    iconLabel.text = "{${config.textIcon?.replace("_", "-")?: ""}}" // Icon keys use dashes instead of underscores

                    when(ColorPalette.prefersBorders())
                    {
                        // The inner card gets a translucent fill over a coloured outer card, which
                        // shows around it as a border.
                        true -> {
                            cardView.setCardBackgroundColor(resources.getColor(if (isDarkMode) R.color.transparentBlack else R.color.transparentClouds))
                            bordercardView.setCardBackgroundColor(resources.getColor(if (isDarkMode) R.color.silver else R.color.midnightBlueTransparent))
                            titleTextView.setTextColor(resources.getColor(if (isDarkMode) R.color.silver else R.color.midnightBlue))
                            // `colorOverride` is passed to `getColor`, so it must be a colour
                            // resource id. It recolours only the icon, not the title.
                            iconLabel.setTextColor(resources.getColor(config.colorOverride ?: if (isDarkMode) R.color.silver else R.color.midnightBlue))
                        }
                        else -> {
                            // Without borders, both cards are transparent and only the text
                            // colours change.
                            cardView.setCardBackgroundColor(resources.getColor(R.color.transparent))
                            bordercardView.setCardBackgroundColor(resources.getColor(R.color.transparent))
                            titleTextView.setTextColor(resources.getColor(if (isDarkMode) R.color.clouds else R.color.midnightBlue))
                            iconLabel.setTextColor(resources.getColor(config.colorOverride ?: if (isDarkMode) R.color.clouds else R.color.midnightBlue))
                        }
                    }
        }
    }
}
