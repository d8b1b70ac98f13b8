/*
 * View form of the empty-state screen: it inflates the same layout as EmptyStateFragment into
 * itself and is filled through configure. configure sets the texts, shows or hides the top image,
 * repositions the notification icon to match and picks the background colour. Every call resets
 * all four of these, so it can be called again to switch between states.
 */
package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.joanzapata.iconify.widget.IconTextView

import org.sydevio.retrogamecollector.R

class EmptyStateView : RelativeLayout {

    // region Types

    // endregion

    // region Properties

    // endregion

    // region Initialisation
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        RelativeLayout.inflate(context, R.layout.fragment_empty_state, this)
    }
    // endregion

    // region UI

    fun configure(
        title: String,
        subTitle: String,
        topIconResource: Int? = null,
        transparentBackground: Boolean = false
    ) {
        findViewById<TextView>(R.id.emptyStateTitleLabel).text = title
        findViewById<TextView>(R.id.emptyStateSubTitleLabel).text = subTitle

        // Each branch builds fresh LinearLayout params, which replace whatever the layout file
        // gave the notification icon, including any margins.
        if (topIconResource != null) {
            findViewById<ImageView>(R.id.emptyStateImageView).setImageResource(topIconResource)
            findViewById<ImageView>(R.id.emptyStateImageView).visibility = View.VISIBLE

            val iconLayout = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // With the top image shown, the icon is pushed to the end edge only, with no vertical
            // centring.
            iconLayout.gravity = Gravity.END
            findViewById<IconTextView>(R.id.notificationImageView).layoutParams = iconLayout
        } else {
            findViewById<ImageView>(R.id.emptyStateImageView).visibility = View.GONE

            val iconLayout = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Without the top image, the icon sits at the right and is centred vertically in its
            // parent.
            iconLayout.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            findViewById<IconTextView>(R.id.notificationImageView).layoutParams = iconLayout
        }

        if (transparentBackground) {
            findViewById<ConstraintLayout>(R.id.baseLayout).setBackgroundColor(
                context.resources.getColor(R.color.transparentClouds)
            )
        } else {
            findViewById<ConstraintLayout>(R.id.baseLayout).setBackgroundColor(
                context.resources.getColor(R.color.clouds)
            )
        }
    }
    // endregion

    // region Action handlers
    // endregion

    // region Helpers
    // endregion
}
