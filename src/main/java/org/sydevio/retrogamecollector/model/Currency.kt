/*
 * Immutable value pairing a currency's name and symbol with a conversion rate.
 */
package org.sydevio.retrogamecollector.model

data class Currency(val name: String,
                    val symbol: String,
                    val conversionRate: Double) {
}
