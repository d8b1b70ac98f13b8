/*
 * Reverses rating order by swapping arguments, so highest ratings come first and any null comes
 * last.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import java.util.Comparator

import org.sydevio.retrogamecollector.model.Game

class RatingDescendingComparator : Comparator<Game> {
    override fun compare(one: Game, another: Game): Int = compareValues(another.rating, one.rating)
}
