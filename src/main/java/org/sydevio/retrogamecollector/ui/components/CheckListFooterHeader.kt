package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import org.sydevio.retrogamecollector.R

/**
 * Static footer header row with one label. It has no listeners, so taps must be handled by its
 * container.
 */
class CheckListFooterHeader : ConstraintLayout {
    // region Types
    // endregion

    // region Properties
    // endregion

    // region Initialisation
    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.checklist_footer_header, this)
    }
    // endregion

    // region UI
    fun configureWith(title: String) {
        // Only replaces the label text, so it can be called again to retitle.
        findViewById<TextView>(R.id.titleTextView).text = title
    }
    // endregion

    // region Action handlers
    // endregion

    // region Helpers
    // endregion
}
