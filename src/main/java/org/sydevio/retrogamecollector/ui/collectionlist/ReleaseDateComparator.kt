/*
 * Orders games by release date ascending; with compareValues a null date sorts before any set
 * date.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import java.util.Comparator

import org.sydevio.retrogamecollector.model.Game

class ReleaseDateComparator : Comparator<Game> {
    override fun compare(one: Game, another: Game): Int = compareValues(one.releaseDate, another.releaseDate)
}
