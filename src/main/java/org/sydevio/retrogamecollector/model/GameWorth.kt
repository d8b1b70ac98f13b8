/*
 * Plain data holder for a price, a boxed price and a sealed price.
 */
package org.sydevio.retrogamecollector.model

data class GameWorth(
        val price: Double,
        val priceBoxed: Double,
        val priceSealed: Double)
