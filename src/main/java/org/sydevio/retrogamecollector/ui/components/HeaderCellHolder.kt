/*
 * Binds a section header's label text and its bold or regular typeface inside a RecyclerView.
 */
package org.sydevio.retrogamecollector.ui.components

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.sydevio.retrogamecollector.R

class HeaderCellHolder(private val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
    override fun onClick(v: View?) {
    }

    /**
     * The typeface is set on every bind, so a recycled holder that was once emphasised goes back
     * to regular when called with the default.
     */
    fun bind(title: String, emphasised: Boolean = false) {
        this.view.findViewById<TextView>(R.id.headerLabel).text = title
        this.view.findViewById<TextView>(R.id.headerLabel).typeface = if (emphasised) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
}
