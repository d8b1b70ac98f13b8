/*
 * Compares publisher counts from the map with arguments swapped, so larger counts come first and
 * publishers absent from the map sort last.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import java.util.Comparator

import org.sydevio.retrogamecollector.model.Game

class PublisherAmountDescendingComparator(private val publishersAmountOfGames: Map<String, Int>) : Comparator<Game> {
    override fun compare(one: Game, another: Game): Int = compareValues(publishersAmountOfGames[another.publisher], publishersAmountOfGames[one.publisher])
}
