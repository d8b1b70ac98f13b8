/*
 * Receives the three button actions forwarded by GameExternalLinkFragment.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

interface GameExternalLinkFragmentDelegate {
    fun didTapYouTube()
    fun didTapEBay()
    fun didLongTapEBay()
}
