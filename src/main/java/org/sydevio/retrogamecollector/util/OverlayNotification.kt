/*
 * Shows a long Snackbar whose default look is replaced by an inflated custom card. The card holds
 * a FontAwesome icon, the message text and a background colored by State: emerald for Success,
 * alizarin for Error. The Snackbar's own text is left empty, its background made transparent and
 * its padding removed, so only the custom card is visible.
 */
package org.sydevio.retrogamecollector.util

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.snackbar.Snackbar
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.joanzapata.iconify.widget.IconTextView
import org.sydevio.retrogamecollector.R

class OverlayNotification {
    enum class State {
        Success,
        Error,
        ;
        /**
         * Returns a color resource id, not a color, so the caller must resolve it with getColor
         * before use.
         */
        fun colorId(): Int {
            return when (this) {
                Success -> R.color.fbutton_color_emerald
                Error -> R.color.alizarin
            }
        }
    }
    companion object {
        fun display(view: View, layoutInflater: LayoutInflater, icon: FontAwesomeIcons, text: String, state: State) {
            val snackbar = Snackbar.make(view, "", Snackbar.LENGTH_LONG)
            // After inflating, the icon's enum name is turned into Iconify markup by swapping
            // underscores for hyphens and wrapping it in braces; fa_user becomes {fa-user}.
            val layoutView = layoutInflater.inflate(R.layout.overlay_notification, null)
            (layoutView.findViewById<IconTextView>(R.id.iconView)).text = "{${icon.name.replace("_", "-")}}"
            (layoutView.findViewById<CardView>(R.id.contentView)).setCardBackgroundColor(view.context.getColor(state.colorId()))
            (layoutView.findViewById<TextView>(R.id.textLabel)).text = text
            // Clearing the background and padding stops the Snackbar's default frame from showing
            // around the card.
            snackbar.view.setBackgroundColor(Color.TRANSPARENT)
            val snackBarView = snackbar.view as Snackbar.SnackbarLayout
            snackBarView.setPadding(0, 0, 0, 0)
            // Index 0 puts the card before the Snackbar's built-in children, whose text is empty.
            snackBarView.addView(layoutView, 0)
            snackbar.show()
        }
    }
}
