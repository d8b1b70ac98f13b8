/*
 * Callbacks for taps on the collection-value card and the wanted-value card.
 */
package org.sydevio.retrogamecollector.ui.more

interface CollectionValuesFragmentDelegate {
    fun didRequestCollectionValueCalculationInfo()
    fun didRequestWantedValueCalculationInfo()
}
