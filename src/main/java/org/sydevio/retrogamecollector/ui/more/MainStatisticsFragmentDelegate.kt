/*
 * Merges both child delegates with a readiness callback, so one object can serve the whole
 * statistics screen.
 */
package org.sydevio.retrogamecollector.ui.more

interface MainStatisticsFragmentDelegate : TopGamesFragmentDelegate,
    CollectionValuesFragmentDelegate {
    fun readyToConfigureMainFragment()
}
