/*
 * Converts amounts between currencies by their conversion rates, by default from the system
 * currency to the default currency, and formats amounts behind a currency symbol.
 */
package org.sydevio.retrogamecollector.viewmodel

import org.sydevio.retrogamecollector.coordinator.CurrencyManager
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.model.Currency

class ValueModel {
    private val defaultCurrency = GlobalSessionManager.currencyManager.defaultCurrency()
    private val systemCurrency = CurrencyManager.systemCurrency

    fun convert(
        currency: Currency = systemCurrency,
        value: Double,
        toCurrency: Currency = defaultCurrency
    ): Double {
        // Divides by the source rate, then multiplies by the target rate: 10 at rate 2 into rate
        // 1.5 gives 5, then 7.5.
        val currencyValueInUSD = value / currency.conversionRate
        return currencyValueInUSD * toCurrency.conversionRate
    }

    fun formattedValue(currency: Currency = defaultCurrency, value: Double, removeDecimals: Boolean = true): String {
        val string = "%.0f"
        return currency.symbol + " " + String.format(if (removeDecimals) string else "%.2f", value)
    }
}
