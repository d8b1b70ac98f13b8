/*
 * Draws one checklist row from a CheckList item: configureWith stores the item plus the
 * alternate-row and small-text flags, then refresh pushes them into the inflated views. Taps on
 * the edit icon go to the optional delegate together with the stored item. refresh can also be
 * called on its own to redraw from the stored state.
 */
package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.joanzapata.iconify.widget.IconTextView

import org.sydevio.retrogamecollector.R

class CheckListCell : LinearLayout {

    // region Types
    // endregion

    // region Properties
    var delegate: CheckListCellDelegate? = null
    private var isAlternate = false
    private var smallText = false
    /**
     * Set only by configureWith; calling refresh or tapping edit before that throws, because this
     * lateinit is still unset.
     */
    private lateinit var checkListItem: CheckList.CellType.CheckListItem
    // endregion

    // region Initialisation
    constructor(context: Context) : super(context) {
        LinearLayout.inflate(context, R.layout.checklist_item_cell, this)

        // Setup interface listeners
        findViewById<IconTextView>(R.id.editLabel).setOnClickListener {
            delegate?.didTapEditOn(checkListItem)
        }
    }
    // endregion

    // region UI

    fun configureWith(checkListItem: CheckList.CellType.CheckListItem,
                      isAlternate: Boolean,
                      smallText: Boolean) {
        this.checkListItem = checkListItem
        this.isAlternate = isAlternate
        this.smallText = smallText
        refresh()
    }

    fun refresh() {
        findViewById<TextView>(R.id.headerLabel).text = checkListItem.title ?: checkListItem.placeholder

        // Real titles use the light text colour, while the placeholder shown in their place is
        // greyed out.
        val textColor = if (checkListItem.title != null) R.color.clouds else R.color.asbestosLight
        findViewById<TextView>(R.id.headerLabel)
            .setTextColor(ContextCompat.getColor(context, textColor))
        findViewById<TextView>(R.id.headerLabel).setTextSize(if (smallText) 15F else 18F)

        findViewById<IconTextView>(R.id.iconLabel).visibility =
            if (checkListItem.checked) View.VISIBLE else View.GONE
        findViewById<IconTextView>(R.id.editLabel).visibility =
            if (checkListItem.editable.not()) View.GONE else View.VISIBLE

        // The caller chooses isAlternate, so any striping depends on how it passes the flag for
        // each row.
        val backgroundImage = if (isAlternate) R.drawable.checlistitem_background_alt else R.drawable.checklistitem_background
        findViewById<ImageView>(R.id.backgroundImageView).setImageResource(backgroundImage)
    }
    // endregion

}
