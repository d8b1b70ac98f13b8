/*
 * Displays a text label whose background colour depends on its tag type. Assigning `config`
 * updates the view, and `null` leaves it unchanged.
 */
package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.widget.RelativeLayout
import android.widget.TextView

import org.sydevio.retrogamecollector.R

class TagView(context: Context): RelativeLayout(context)
{
    enum class TagType
    {
        Main, Secondary;

        // Returns a colour resource id, which `updateView()` resolves through `getColor`.
        fun color() = when(this)
        {
            Main -> { R.color.belizeHole }
            Secondary -> { R.color.fbutton_color_emerald }
        }
    }

    data class Config(
        val title: String,
        val tagType: TagType,
    )

    init
    {
        inflate(context, R.layout.tagview, this)
    }

    /**
     * Starts as null, so the label stays empty until a config is assigned.
     */
    var config: Config? = null
        set(value)
        {
            field = value
            updateView()
        }

    private fun updateView()
    {
        config?.let {config ->
            val textView = findViewById<TextView>(R.id.textView)
            textView.text = config.title
            textView.setBackgroundColor(context.getColor(config.tagType.color()))
        }
    }
}
