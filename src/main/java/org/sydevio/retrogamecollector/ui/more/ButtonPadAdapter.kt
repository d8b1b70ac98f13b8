/*
 * Feeds button-pad cells to an adapter view from a fixed list of items. Each item supplies an icon
 * string, a description text and an activated flag. getView reuses a recycled cell or inflates
 * buttonpad_cell, fills both labels and picks the cell background.
 */
package org.sydevio.retrogamecollector.ui.more

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.joanzapata.iconify.widget.IconTextView

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.datasource.ColorPalette

class ButtonPadAdapter(val buttons: List<ButtonPadItem>,
                       val context: Context): BaseAdapter() {

    data class ButtonPadItem(val icon: String?,
                             val text: String?,
                             val activated: Boolean)

    override fun getItem(position: Int): Any {
        return buttons[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return buttons.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled cell gets both labels and its background rewritten, so it never keeps state
        // from the item it showed before.
        val newView = convertView ?: LayoutInflater.from(context).inflate(R.layout.buttonpad_cell, null)
        newView.findViewById<IconTextView>(R.id.iconLabel).text = buttons[position].icon
        newView.findViewById<TextView>(R.id.descriptionLabel).text = buttons[position].text

        // An activated item is always drawn in positiveDark. Other items alternate by position:
        // positions 0 and 2 get the transparent background and position 1 gets the slightly
        // transparent one.
        if (buttons[position].activated) {
            newView.setBackgroundColor(context.resources.getColor(R.color.positiveDark))
        } else if (position % 2 == 0) {
            newView.setBackgroundColor(context.resources.getColor(ColorPalette.UIBackgroundTransparent.color()))
        } else {
            newView.setBackgroundColor(context.resources.getColor(ColorPalette.UIBackgroundSlightTransparent.color()))
        }
        return newView
    }
}
