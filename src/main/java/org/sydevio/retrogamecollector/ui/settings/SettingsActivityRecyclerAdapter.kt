/*
 * Shows a flat list of settings rows split into sections, each row either a section header or a
 * setting. getItemViewType asks each CellType for its view type, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills the holder for that same position. cellTypes is
 * public and mutable, so the owner can swap in a new list and then notify the adapter. Tapping a
 * setting row calls onSelect with that row's setting type.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.ui.components.HeaderCellHolder
import org.sydevio.retrogamecollector.util.inflate

class SettingsActivityRecyclerAdapter(var cellTypes: List<SettingsActivityViewModel.CellType>, private val onSelect: (SettingViewModel.Type) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every view type other than headerViewId gets the setting layout, so a new CellType kind
        // would show as a setting row unless it is handled here.
        if (viewType == SettingsActivityViewModel.CellType.headerViewId) {
            val cell = parent.inflate(R.layout.collection_list_header, false)
            return HeaderCellHolder(cell)
        } else { // is 0
            val cell = parent.inflate(R.layout.settings_cell, false)
            return SettingsCellHolder(cell)
        }
    }

    override fun getItemCount(): Int {
        return cellTypes.size
    }

    override fun getItemViewType(position: Int): Int {
        return cellTypes[position].viewType()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cellType = cellTypes[position]
        // The casts rely on getItemViewType having picked the holder for this same position, e.g.
        // a Setting at position 3 gives view type 0 and so a SettingsCellHolder.
        if (cellType is SettingsActivityViewModel.CellType.Setting) {
            (holder as SettingsCellHolder).bind(cellType.viewModel) { onSelect(cellType.viewModel.settingType) }
        } else if (cellType is SettingsActivityViewModel.CellType.Header) {
            (holder as HeaderCellHolder).bind(cellType.title)
        }
    }

    // Cell holders

    class SettingsCellHolder(private val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        /**
         * Holders are recycled between rows, so bind replaces this callback each time and a click
         * always reports the row currently bound.
         */
        private var onSelect: (() -> Unit)? = null

        override fun onClick(v: View?) {
            onSelect?.invoke()
        }

        fun bind(viewModel: SettingViewModel, onSelect: () -> Unit) {
            view.findViewById<ImageView>(R.id.imageView).setImageDrawable(viewModel.icon)
            view.findViewById<TextView>(R.id.titleLabel).text = viewModel.title
            view.findViewById<TextView>(R.id.subtitleLabel).text = viewModel.subtitle

            this.onSelect = onSelect
            view.setOnClickListener(this)
        }
    }
}
