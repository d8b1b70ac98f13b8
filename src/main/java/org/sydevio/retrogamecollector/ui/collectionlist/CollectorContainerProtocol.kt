/*
 * Declares a single hook, didSwitchToTab, for an implementer to react to tab switches.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

interface CollectorContainerProtocol {
    fun didSwitchToTab()
}
