/*
 * Four collection views with fixed integer raw values, which the companion indexes by rawValue.
 */
package org.sydevio.retrogamecollector.model

import org.sydevio.retrogamecollector.util.EnumCompanion

enum class CollectionType(val rawValue: Int) {
    ALLGAMES(0),
    COLLECTION(1),
    REMAINING(2),
    WANTED(3);

    companion object : EnumCompanion<Int, CollectionType>(CollectionType.values().associateBy { it.rawValue })
}
