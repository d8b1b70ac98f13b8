/*
 * Orders by user score descending through swapped arguments; missing info or score counts as 0, so
 * such games sit alongside games scoring 0.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import java.util.Comparator

import org.sydevio.retrogamecollector.model.Game

class UserScoreDescendingComparator : Comparator<Game> {
    override fun compare(one: Game, another: Game): Int = compareValues(another.info?.userScore ?: 0, one.info?.userScore ?: 0)
}
