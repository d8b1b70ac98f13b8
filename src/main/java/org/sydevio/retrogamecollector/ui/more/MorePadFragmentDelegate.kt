/*
 * Receives the pad button type the user tapped.
 */
package org.sydevio.retrogamecollector.ui.more

interface MorePadFragmentDelegate {
    fun didSelectMorePad(item: MorePadFragmentViewModel.PadButtonType)
}
