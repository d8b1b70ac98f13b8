/*
 * Lets a host hear that the copies field was edited.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

interface GameDetailsFragmentDelegate {
    fun didUpdate()
}
