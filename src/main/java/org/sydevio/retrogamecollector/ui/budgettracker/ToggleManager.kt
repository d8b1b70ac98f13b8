/*
 * Installs one checked-change listener on each toggle and uses a shared flag so that the changes
 * the listener makes itself are ignored.
 */
package org.sydevio.retrogamecollector.ui.budgettracker

import android.widget.ToggleButton

// Keeps exactly one of the given toggles checked at a time.
class ToggleManager(toggles: List<ToggleButton>, onDidActivateToggle: ((ToggleButton) -> Unit)? = null) {
    private var ignoreChangeHandler = false

    init {
        toggles.forEach { toggle ->
            toggle.setOnCheckedChangeListener { _, isChecked ->
                if (ignoreChangeHandler) {
                    return@setOnCheckedChangeListener
                }

                // The callback fires for both check and uncheck events, before the other toggles
                // are updated.
                onDidActivateToggle?.invoke(toggle)
                // The flag makes the listeners of the toggles changed below return early, so they
                // neither recurse nor fire the callback.
                ignoreChangeHandler = true
                if (isChecked) {
                    toggles.forEach { button ->
                        if (button !== toggle) {
                            button.isChecked = false
                        }
                    }
                } else {
                    // Unchecking the active toggle checks it again, so the group never ends up
                    // with nothing checked.
                    toggle.isChecked = true
                }

                ignoreChangeHandler = false
            }
        }
    }
}
