/*
 * Receives true when the soft keyboard opens and false when it closes.
 */
package org.sydevio.retrogamecollector.util.keyboard

fun interface KeyboardVisibilityEventListener {
    fun onVisibilityChanged(isOpen: Boolean)
}
