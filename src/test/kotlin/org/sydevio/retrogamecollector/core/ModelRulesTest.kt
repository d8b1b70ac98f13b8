/*
 * Checks the quantity rules on a mutable list of GameQuantity entries: setQuantity replaces an
 * entry instead of adding one, the default-region entry stays at zero while other regions drop
 * out, and quantity sums an item over the regions.
 */
package org.sydevio.retrogamecollector.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameQuantity.Item
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.model.hasGame
import org.sydevio.retrogamecollector.model.isComplex
import org.sydevio.retrogamecollector.model.quantity
import org.sydevio.retrogamecollector.model.setQuantity

/** The quantity rules that ownership, the database columns and sync rest on (model/GameQuantityKt). */
class ModelRulesTest {
    @Test
    fun quantitiesKeepOneEntryPerRegionAndItem() {
        // Starts from one default-region copy, the case isComplex treats as plain.
        val quantities = mutableListOf(GameQuantity(GameRegion.Default, Item.Game, 1))
        assertFalse(quantities.isComplex()) // one copy in the default region is the plain case

        quantities.setQuantity(GameRegion.Default, Item.Game, 0) // the default entry stays, at 0
        assertEquals(listOf(GameQuantity(GameRegion.Default, Item.Game, 0)), quantities)
        assertFalse(hasGame(quantities))

        quantities.setQuantity(GameRegion.PAL, Item.Game, 2)
        quantities.setQuantity(GameRegion.PAL, Item.Game, 3) // replaces, never adds a second entry
        quantities.setQuantity(GameRegion.NTSC, Item.Game, 1)
        // PAL 3 plus NTSC 1 gives 4: the default entry at 0 adds nothing, and the second PAL call
        // replaced 2 instead of adding to it.
        assertEquals(4, quantities.quantity(Item.Game)) // summed over the regions
        assertTrue(hasGame(quantities) && quantities.isComplex())

        quantities.setQuantity(GameRegion.PAL, Item.Game, 0) // other regions drop their entry at 0
        // Default at 0 and NTSC at 1 remain, so the sum falls to 1.
        assertEquals(2, quantities.size)
        assertEquals(1, quantities.quantity(Item.Game))
    }
}
