/*
 * Binds a collection list section header. It sets the title, applies the palette's background
 * colour, shows the delete button only when asked, and runs the optional tap callback when that
 * button is clicked.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.joanzapata.iconify.widget.IconButton

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.datasource.ColorPalette

class CollectionListHeaderHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
    private var view: View = v

    override fun onClick(p0: View?) {
    }

    // Public
    fun bind(title: String, showDeleteIcon: Boolean = false, onTap: (() -> Unit)? = null) {
        view.findViewById<TextView>(R.id.headerLabel).text = title
        // ColorPalette's color() is passed to getColor, so it must be a colour resource id.
        view.setBackgroundColor(view.resources.getColor(ColorPalette.UIBackground.color()))
        view.findViewById<IconButton>(R.id.deleteButton).visibility = if (showDeleteIcon) View.VISIBLE else View.GONE
        // The listener is set even when the button is hidden, and with no onTap a tap does
        // nothing.
        view.findViewById<IconButton>(R.id.deleteButton).setOnClickListener { onTap?.invoke() }
    }
}
