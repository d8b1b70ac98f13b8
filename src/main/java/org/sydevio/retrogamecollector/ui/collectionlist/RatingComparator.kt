/*
 * Orders games by rating ascending using compareValues, which ranks a null before any value.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import java.util.Comparator

import org.sydevio.retrogamecollector.model.Game

class RatingComparator : Comparator<Game> {
    override fun compare(one: Game, another: Game): Int = compareValues(one.rating, another.rating)
}
