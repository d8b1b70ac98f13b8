/*
 * Orders games by publisher descending by swapping the compared arguments, which also moves null
 * publishers last.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import java.util.Comparator

import org.sydevio.retrogamecollector.model.Game

class PublisherDescendingComparator : Comparator<Game> {
    override fun compare(one: Game, another: Game): Int = compareValues(another.publisher, one.publisher)
}
