/*
 * Fragment that shows an empty-state screen with a title, subtitle, image and up to two action
 * buttons. Callers build it through newInstance, which copies the values into plain fields.
 * updateView then writes them into the inflated layout once the view exists and again on every
 * resume, so fields changed in between show up.
 */
package org.sydevio.retrogamecollector.ui.components

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import info.hoang8f.widget.FButton

import org.sydevio.retrogamecollector.R

class EmptyStateFragment : Fragment() {

    // region Types
    data class Button(
        val title: String,
        val action: () -> Unit
    )
    // endregion

    // region Properties
    var title: String = ""
    var subTitle: String = ""
    /**
     * Drawable resource id handed directly to the image view on each update.
     */
    var iconResource = 0
    var buttons: List<Button> = listOf()
    // endregion

    // region Initialisation
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_empty_state, container, false)
    }

    /**
     * The view already exists by this point, so requireView inside updateView does not throw.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        updateView()
    }

    override fun onResume() {
        super.onResume()

        updateView()
    }
    // endregion

    // region UI
    private fun updateView() {
        requireView().findViewById<TextView>(R.id.emptyStateTitleLabel).text = title
        requireView().findViewById<TextView>(R.id.emptyStateSubTitleLabel).text = subTitle
        requireView().findViewById<ImageView>(R.id.emptyStateImageView).setImageResource(iconResource)

        // Both buttons are hidden and unhooked first, so a shorter list than last time leaves no
        // stale button or action behind.
        requireView().findViewById<FButton>(R.id.primaryButton).visibility = View.GONE
        requireView().findViewById<FButton>(R.id.secondaryButton).visibility = View.GONE

        requireView().findViewById<FButton>(R.id.primaryButton).setOnClickListener(null)
        requireView().findViewById<FButton>(R.id.secondaryButton).setOnClickListener(null)

        buttons.firstOrNull()?.let { button ->
            requireView().findViewById<FButton>(R.id.primaryButton).visibility = View.VISIBLE
            requireView().findViewById<FButton>(R.id.primaryButton).text = button.title
            requireView().findViewById<FButton>(R.id.primaryButton).setOnClickListener {
                button.action()
            }
        }

        // The size check keeps a single button from also filling the secondary slot. With three or
        // more, only the first and last appear: buttons [A, B, C] give primary A and secondary C,
        // and B is never shown.
        if (buttons.size > 1) {
            buttons.lastOrNull()?.let { button ->
                requireView().findViewById<FButton>(R.id.secondaryButton).visibility = View.VISIBLE
                requireView().findViewById<FButton>(R.id.secondaryButton).text = button.title
                requireView().findViewById<FButton>(R.id.secondaryButton).setOnClickListener {
                    button.action()
                }
            }
        }
    }
    // endregion

    // region Action handlers
    // endregion

    // region Helpers
    companion object {
        fun newInstance(
            title: String,
            subTitle: String,
            iconResource: Int,
            buttons: List<Button>
        ): EmptyStateFragment = EmptyStateFragment().also {
            it.title = title
            it.subTitle = subTitle
            it.iconResource = iconResource
            it.buttons = buttons
        }
    }
    // endregion
}
