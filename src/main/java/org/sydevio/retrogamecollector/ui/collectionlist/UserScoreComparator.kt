/*
 * Orders games by user score ascending; a game with no info or no score counts as 0, tying with a
 * real 0.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import java.util.Comparator

import org.sydevio.retrogamecollector.model.Game

class UserScoreComparator : Comparator<Game> {
    override fun compare(one: Game, another: Game): Int = compareValues(one.info?.userScore ?: 0, another.info?.userScore ?: 0)
}
