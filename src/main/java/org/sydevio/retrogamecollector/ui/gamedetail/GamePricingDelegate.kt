/*
 * Host callbacks for a currency change request and a user value edit request.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

interface GamePricingDelegate {
    fun didRequestSetCurrency()
    fun didRequestEditUserValue()
}
