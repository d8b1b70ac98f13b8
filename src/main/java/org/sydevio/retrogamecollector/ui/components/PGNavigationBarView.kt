/*
 * Inflates a navigation header layout into a RelativeLayout and fills its title, left and right
 * buttons and optional description block from one configure call. Each button slot pairs a text
 * button with an icon button, and configure shows one of them depending on whether the
 * ButtonAction has textIcon, wiring clicks to its action. With no left action, an activity host
 * gets a Back button that calls onBackPressed, otherwise the slot is left blank. showHeader and
 * hideHeader toggle a separate extra container with a label and spinner, independently of
 * configure.
 */
package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.pg_navigation_barview.view.*
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.ui.settings.SettingViewModel

/**
 * Header view with navigation bar buttons of config views.
 */
class PGNavigationBarView(context: Context, attributeSet: AttributeSet) : RelativeLayout(context, attributeSet) {

    /**
     * Keeps the constructor context so configure can test whether the view was created with an
     * activity.
     */
    private val sourceContext = context

    init {
        inflate(context, R.layout.pg_navigation_barview, this)
    }

    fun configure(settingViewModel: SettingViewModel) {
        // Passes no button actions, so the left slot falls back to Back (under an activity) and
        // the right slot is hidden.
        configure(settingViewModel.title, description = settingViewModel.subtitle, icon = settingViewModel.icon)
    }

    fun configure(title: String, leftAction: ButtonAction? = null, rightButton: ButtonAction? = null, description: String? = null, icon: Drawable? = null) {
        headerLabel.text = title

        leftAction?.let {
            // A non-null textIcon selects the icon button and the title is ignored; INVISIBLE,
            // unlike GONE, keeps the hidden view's layout space.
            if (leftAction.textIcon != null) {
                leftIconButton.text = leftAction.textIcon
                leftIconButton.visibility = VISIBLE
                leftButton.visibility = INVISIBLE
                leftIconButton.setOnClickListener { leftAction.action() }
                // Both buttons of the pair get the same listener, whichever is visible.
                leftButton.setOnClickListener { leftAction.action() }
            } else {
                leftIconButton.visibility = GONE
                leftButton.visibility = VISIBLE
                leftButton.text = leftAction.title
                leftButton.setOnClickListener { leftAction.action() }
                leftIconButton.setOnClickListener { leftAction.action() }
            }
        } ?: run {
            if (sourceContext is AppCompatActivity) {
                leftButton.visibility = VISIBLE
                leftIconButton.visibility = INVISIBLE

                leftButton.text = context.getString(R.string.back)
                // The safe cast means the click does nothing if the context is not an activity.
                leftButton.setOnClickListener { (context as? AppCompatActivity)?.onBackPressed() }
            } else {
                leftButton.visibility = INVISIBLE
                leftIconButton.visibility = INVISIBLE
            }
        }

        rightButton?.let {
            if (rightButton.textIcon != null) {
                rightIconButton.text = rightButton.textIcon
                rightIconButton.visibility = VISIBLE
                // The parameter named rightButton shadows the view, so this.rightButton is needed
                // to reach the view.
                this.rightButton.visibility = INVISIBLE
                rightIconButton.setOnClickListener { rightButton.action() }
            } else {
                this.rightButton.visibility = VISIBLE
                this.rightButton.text = rightButton.title
                this.rightButton.setOnClickListener { rightButton.action() }
                rightIconButton.visibility = GONE
            }
        } ?: run {
            // With no right action both right views are hidden and their old listeners stay
            // attached.
            this.rightButton.visibility = INVISIBLE
            rightIconButton.visibility = GONE
        }

        // A null description hides the whole container, and icon is then ignored.
        description?.let {
            descriptionContainer.visibility = VISIBLE
            descriptionLabel.text = description

            icon?.let {
                iconImageView.setImageDrawable(icon)
                iconImageView.visibility = VISIBLE
            } ?: run {
                iconImageView.visibility = GONE
            }
        } ?: run {
            descriptionContainer.visibility = GONE
        }

    }

    fun showHeader(text: String, spinner: Boolean) {
        additionalDescriptionLabel.text = text
        // With spinner false the progress bar is INVISIBLE and still occupies its space.
        progressBar.visibility = if (spinner) VISIBLE else INVISIBLE
        additionalContainer.visibility = VISIBLE
    }

    fun hideHeader() {
        additionalContainer.visibility = GONE
    }

    /**
     * title defaults to empty and is only shown when textIcon is null.
     */
    data class ButtonAction(val title: String = "", val action: () -> Unit, val textIcon: String? = null)
}
