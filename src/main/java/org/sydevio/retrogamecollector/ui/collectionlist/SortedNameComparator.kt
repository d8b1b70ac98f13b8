/*
 * Orders games ascending by the value the sortedName extension returns for each, compared through
 * compareValues.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import java.util.Comparator

import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.util.sortedName

class SortedNameComparator : Comparator<Game> {
    override fun compare(one: Game, another: Game): Int = compareValues(one.sortedName(), another.sortedName())
}
