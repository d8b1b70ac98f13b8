/*
 * Callbacks that GameStateFragment sends for switch and button actions.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

interface GameStateFragmentDelegate {
    fun didUpdateState()
    fun didRequestStateList()
    fun didRequestQuantitiesOverview()
    fun didRequestLists()
}
