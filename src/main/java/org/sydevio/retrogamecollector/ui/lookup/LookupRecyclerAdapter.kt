/*
 * Shows a lookup's cell list as rows: a searching row that reuses the barcode scanner's status
 * cell, or a result row with title, description, thumbnail and stamps. Callers push each new list
 * through update, and tapping a result row hands that row's lookup result to the delegate. The
 * view type of each cell comes from CellType.viewType. onCreateViewHolder builds its holder from
 * that type and onBindViewHolder casts it back, so the two must keep the same pairing.
 */
package org.sydevio.retrogamecollector.ui.lookup

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.joanzapata.iconify.widget.IconTextView
import com.squareup.picasso.Picasso

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.ui.components.RoundedIconTextStamp
import org.sydevio.retrogamecollector.ui.scanner.BarcodeScannerRecyclerAdapter
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.util.inflate

class LookupRecyclerAdapter(
  val context: Context,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * When no delegate is set, taps on result rows do nothing.
   */
  var delegate: LookupRecyclerAdapterDelegate? = null
  private var cellTypes: List<LookupViewModel.CellType> = emptyList()

  /**
   * Replaces the whole list and redraws every row, because there is no diffing against the old
   * list.
   */
  fun update(cellTypes: List<LookupViewModel.CellType>) {
    this.cellTypes = cellTypes
    notifyDataSetChanged()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when (viewType) {
      // View type 1 gets the scanner's status holder, which onBindViewHolder fills with the
      // searching text.
      LookupViewModel.CellType.searchingIndicator -> BarcodeScannerRecyclerAdapter.StatusHolder(
        parent.inflate(
          R.layout.barcode_scanner_status_cell,
          false
        )
      )
      LookupViewModel.CellType.searchResult ->
        LookupResultHolder(
          parent.inflate(
            R.layout.lookup_result_cell,
            false
          )
        )
      else -> LookupResultHolder(
        parent.inflate(
          R.layout.barcode_scanner_status_cell,
          false
        )
      )
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // Each cast below holds only because the holder was created for the view type of the same
    // cell.
    when (val cellType = cellTypes[position]) {
      is LookupViewModel.CellType.SearchResult -> {
        holder as LookupResultHolder
        // The click closure captures this cell's view model, so a recycled holder gets a fresh
        // listener on every bind.
        holder.bind(cellType.viewModel) {
          delegate?.didAddContent(cellType.viewModel.lookupResult)
        }
      }
      is LookupViewModel.CellType.SearchingIndicator -> {
        holder as BarcodeScannerRecyclerAdapter.StatusHolder
        holder.bind(context.getString(R.string.searching), true)
      }
    }
  }

  override fun getItemViewType(position: Int) = cellTypes[position].viewType()

  override fun getItemCount() = cellTypes.size

  class LookupResultHolder(v: View) : RecyclerView.ViewHolder(v) {

    private val view = v

    fun bind(
      viewModel: LookupResultCellViewModel,
      onClick: () -> Unit,
    ) {
      view.setOnClickListener { onClick() }

      view.findViewById<TextView>(R.id.titleLabel).text = viewModel.title

      if (Utils.darkmodeActive()) {
        view.findViewById<TextView>(R.id.titleLabel).setTextColor(
          view.context.getColor(R.color.clouds)
        )
        view.findViewById<TextView>(R.id.descriptionLabel).setTextColor(
          view.context.getColor(R.color.clouds)
        )
        view.findViewById<IconTextView>(R.id.iconLabel).setTextColor(
          view.context.getColor(R.color.clouds)
        )
      }

      view.findViewById<TextView>(R.id.descriptionLabel).text = viewModel.descriptionText

      Picasso.get().load(viewModel.imageUrl).into(view.findViewById<ImageView>(R.id.thumbnailView))

      // The holder is recycled, so the previous row's stamps are cleared first; otherwise they
      // would stack up.
      view.findViewById<LinearLayout>(R.id.stampsContainer).removeAllViews()

      // Builds one stamp per config, keeping the configs' order, and appends each to the
      // container.
      viewModel.stamps.map { stampConfig ->
        RoundedIconTextStamp(context = this@LookupResultHolder.view.context).apply {
          config = stampConfig
          // render it
          invalidate()
        }
      }.forEach {
        view.findViewById<LinearLayout>(R.id.stampsContainer).addView(it)
      }
      view.findViewById<LinearLayout>(R.id.stampsContainer).invalidate()
    }
  }

}
