/*
 * Binds a fixed list of auction listings into cells of one layout and adds a last cell that offers
 * more results. Taps go to the two callbacks the owner assigns after construction. Each bind
 * resets the cell's image, texts and click listener, because cells are recycled between auctions
 * and the extra tile.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.util.inflate
import org.sydevio.retrogamecollector.viewmodel.ValueModel

/**
 * A horizontal row of auctions, one cell each, followed by a tile that offers more auctions for
 * searchTerm.
 */
class AuctionsAdapter(
    val context: Context,
    private val auctions: List<AuctionListing>,
    private val searchTerm: String,
    private val findMoreTitle: String,
    private val thumbnail: Drawable?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Both callbacks do nothing until the owner replaces them.
     */
    var onTapAuction: (AuctionListing) -> Unit = {}
    var onTapMoreAuctionsTile: () -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.inflate(R.layout.icon_text_text_cell, false)
        // The cells sit side by side, so each gets a fixed width.
        view.layoutParams.width = Utils.convertDpToPixels(220F, context)

        return CellHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = (holder as CellHolder).view
        val imageView = view.findViewById<ImageView>(R.id.iconView)
        // A position past the end of the list gives null and becomes the more-auctions tile. With
        // three auctions, positions 0 to 2 are auctions and position 3 is the tile.
        val auction = auctions.getOrNull(position)
        // The thumbnail stands in for a listing without an image; a recycled cell drops its old load.
        Picasso.get().cancelRequest(imageView)
        imageView.setImageDrawable(thumbnail)

        if (auction == null) {
            view.findViewById<TextView>(R.id.mainTextView).text = findMoreTitle
            view.findViewById<TextView>(R.id.accessoryTextView).text = searchTerm
            view.setOnClickListener { onTapMoreAuctionsTile() }
            return
        }

        // A null or empty URL keeps the thumbnail set above. With a null thumbnail, the image
        // stays empty.
        auction.imageUrl?.takeIf { it.isNotEmpty() }?.let { Picasso.get().load(it).into(imageView) }
        // A currency the app does not know is shown by its code.
        val currency = GlobalSessionManager.currencyManager.currencies.firstOrNull { it.name == auction.currency }
        view.findViewById<TextView>(R.id.mainTextView).text = auction.title
        // Example: a price of 12.5 in an unknown code "XYZ" shows as "12.50 XYZ", formatted with
        // the device's default locale.
        view.findViewById<TextView>(R.id.accessoryTextView).text = currency?.let { ValueModel().formattedValue(it, auction.price, false) }
            ?: String.format("%.2f %s", auction.price, auction.currency)
        view.setOnClickListener { onTapAuction(auction) }
    }

    // The last cell is the tile for more auctions.
    override fun getItemCount(): Int = auctions.size + 1

    class CellHolder(val view: View) : RecyclerView.ViewHolder(view)
}
