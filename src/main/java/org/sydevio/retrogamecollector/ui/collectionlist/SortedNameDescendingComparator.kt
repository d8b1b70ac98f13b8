/*
 * Orders games descending by their sortedName extension value, by passing the two games to
 * compareValues in swapped order.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import java.util.Comparator

import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.util.sortedName

class SortedNameDescendingComparator : Comparator<Game> {
    override fun compare(one: Game, another: Game): Int = compareValues(another.sortedName(), one.sortedName())
}
