/*
 * Orders games by their publisher's count in the given map, ascending; a publisher absent from the
 * map yields null and sorts first.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import java.util.Comparator

import org.sydevio.retrogamecollector.model.Game

class PublisherAmountComparator(private val publishersAmountOfGames: Map<String, Int>) : Comparator<Game> {
    override fun compare(one: Game, another: Game): Int = compareValues(publishersAmountOfGames[one.publisher], publishersAmountOfGames[another.publisher])
}
