/*
 * Shows the latest Retro Game Daily entries as rows of an icon glyph and text, read directly from
 * the view model's items on every count and bind. Each row inflates icon_text_cell and gets no
 * click handling. Rows change only when the owner notifies the adapter after the view model
 * replaces items.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.joanzapata.iconify.widget.IconTextView
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.util.inflate

class RetroGameDailyWidgetAdapter(
    val context: Context?,
    val viewModel: RetroGameDailyWidgetViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.inflate(R.layout.icon_text_cell, false)

        return CellHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = viewModel.items[position]

        (holder as CellHolder).bind(item)
    }

    override fun getItemCount(): Int = viewModel.items.count()

    class CellHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: RetroGameDailyWidgetViewModel.Item) {
            // The icon is a resource string that the IconTextView renders as text, not a loaded
            // image.
            view.findViewById<IconTextView>(R.id.iconView).text = item.icon
            view.findViewById<TextView>(R.id.textView).text = item.text
        }
    }
}
