package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import org.sydevio.retrogamecollector.R

/**
 * Static footer row with one label. It registers no listeners of its own.
 */
class CheckListFooterItem : ConstraintLayout {
    // region Types
    // endregion

    // region Properties
    // endregion

    // region Initialisation
    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.checklist_footer_item, this)
    }
    // endregion

    // region UI
    fun configureWith(title: String) {
        // Only replaces the label text, so it can be called again on reuse.
        findViewById<TextView>(R.id.itemTextView).text = title
    }
    // endregion

    // region Action handlers
    // endregion

    // region Helpers
    // endregion
}
