/*
 * Reverses release date order by swapping arguments: latest first, null dates last.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import java.util.Comparator

import org.sydevio.retrogamecollector.model.Game

class ReleaseDateDescendingComparator : Comparator<Game> {
    override fun compare(one: Game, another: Game): Int = compareValues(another.releaseDate, one.releaseDate)
}
