/*
 * Orders games by publisher in natural ascending order; compareValues places a null publisher
 * before any other.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import java.util.Comparator

import org.sydevio.retrogamecollector.model.Game

class PublisherComparator : Comparator<Game> {
    override fun compare(one: Game, another: Game): Int = compareValues(one.publisher, another.publisher)
}
