/*
 * Flattens a GameQuantity into plain integers for syncing: region and item are converted with
 * dbValue, and the count is copied unchanged.
 */
package org.sydevio.retrogamecollector.model.sync

import org.sydevio.retrogamecollector.datasource.dbValue
import org.sydevio.retrogamecollector.model.GameQuantity

data class GameQuantityInput(
    val rawRegion: Int,
    val rawItem: Int,
    val value: Int
) {
    companion object {
        fun fromQuantity(quantity: GameQuantity): GameQuantityInput {
            return GameQuantityInput(
                rawRegion = quantity.region.dbValue(),
                rawItem = quantity.item.dbValue(),
                value = quantity.value
            )
        }
    }
}
