/*
 * Called when the secondary fragment's view exists and can accept configuration.
 */
package org.sydevio.retrogamecollector.ui.more

interface SecondaryStatisticsFragmentDelegate {
    fun readyToConfigureSecondaryFragment()
}
