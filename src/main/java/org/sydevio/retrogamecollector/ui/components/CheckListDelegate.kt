/*
 * Callbacks a checklist uses to report toggles, long taps, title edits, item additions and
 * deletions, and footer or option taps.
 */
package org.sydevio.retrogamecollector.ui.components

interface CheckListDelegate {
    fun didToggle(position: Int, checked: Boolean)
    fun didLongTap(position: Int)
    fun didUpdateTitle(position: Int, title: String)
    fun didRemoveTitle(position: Int)
    fun didAddItem(name: String)
    fun didDeleteItem(position: Int)
    fun didTapFooterHeader()
    fun didTapOptionButton()
}
