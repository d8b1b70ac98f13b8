/*
 * Shows a centered popup with one switch per Toggle and reports the user's choices back. show
 * inflates the layout and displays the window, then wires the buttons, then adds one switch row
 * per toggle, tagging each row with its toggle's identifier. On confirm, each row is matched back
 * to a toggle through that tag. The matching Toggle objects from the caller's list have active
 * overwritten in place, and the list of matches goes to onConfirm before the popup closes. Cancel,
 * or a touch that reaches the popup's root view, closes it without changing any toggle.
 */
package org.sydevio.retrogamecollector.util

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.sydevio.retrogamecollector.R

class PGTogglePopup {
    /**
     * identifier links a row back to its toggle, so each toggle needs a distinct one. If toggles
     * share the default 0, every row resolves to the first toggle, which then appears once per row
     * and takes the last row's switch state.
     */
    data class Toggle (
        val title: String,
        var active: Boolean,
        val disabled: Boolean,
        val identifier: Int = 0
    )

    companion object {
        fun show(view: View, toggles: List<Toggle>, title: String? = null, onConfirm: (List<Toggle>) -> Unit) {
            val inflater = LayoutInflater.from(view.context)
            val popup = inflater.inflate(R.layout.pg_toggle_popup, null)

            val pg = PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

            if (title != null) {
                popup.findViewById<TextView>(R.id.descriptionLabel).text = title
            }

            pg.showAtLocation(view, Gravity.CENTER, 0, 0)
            popup.setOnTouchListener { _, _ -> pg.dismiss(); true }

            popup.findViewById<Button>(R.id.cancelButton).setOnClickListener { pg.dismiss() }
            popup.findViewById<Button>(R.id.addButton).setOnClickListener {
                val containerView = popup.findViewById<LinearLayout>(R.id.switchContainer)
                // Match each switch row back to its toggle via the identifier stored in the tag
                val finalizedToggles = containerView.childViews(false).map { toggleContainer ->
                    val tag = toggleContainer.tag as? Int
                    toggles.firstOrNull { elt -> elt.identifier == tag }?.also {
                        val switch = toggleContainer.findViewById<SwitchCompat>(R.id.toggle)
                        // A row without the switch counts as off.
                        it.active = switch?.isChecked ?: false
                    }
                }.mapNotNull { it }
                onConfirm(finalizedToggles)
                pg.dismiss()
            }

            val toggleWrappers = toggles.map {
                val inflated = inflater.inflate(R.layout.toggle_wrapper, null)
                inflated.findViewById<SwitchCompat>(R.id.toggle).text = it.title
                inflated.findViewById<SwitchCompat>(R.id.toggle).isChecked = it.active
                inflated.findViewById<SwitchCompat>(R.id.toggle).isEnabled = !it.disabled
                // Disabled toggles are also drawn at 40% opacity.
                inflated.findViewById<SwitchCompat>(R.id.toggle).alpha = if (it.disabled) { 0.4F } else { 1F }
                inflated.tag = it.identifier
                inflated
            }

            toggleWrappers.forEach {
                popup.findViewById<LinearLayout>(R.id.switchContainer).addView(it)
            }
        }
    }
}
