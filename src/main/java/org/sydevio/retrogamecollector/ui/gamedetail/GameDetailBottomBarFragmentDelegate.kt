/*
 * Receives one call per tap on the bottom bar, carrying the chosen Option.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

interface GameDetailBottomBarFragmentDelegate {
  fun didTapBar(option: GameDetailBottomBarFragment.Option)
}
