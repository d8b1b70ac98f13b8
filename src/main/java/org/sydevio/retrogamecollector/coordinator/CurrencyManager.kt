/*
 * Builds the list of supported currencies with conversion rates relative to USD, whose rate is
 * 1.0. Rates saved in Preferences override the built-in defaults once, at construction, and
 * currencies are then looked up by name.
 */
package org.sydevio.retrogamecollector.coordinator

import org.sydevio.retrogamecollector.model.Currency

class CurrencyManager {
    companion object {
        val systemCurrency: Currency = Currency("USD", "$", 1.0)
    }

    private val defaultCurrencies: List<Currency> = listOf(
        systemCurrency,
        Currency("EUR", "€", 0.91),
        Currency("GBP", "£", 0.64),
        Currency("AUD", "$", 1.35),
        Currency("BRL", "R$", 3.77),
        Currency("CAD", "$", 1.30),
        Currency("CHF", "Fr.", 0.96),
        Currency("DKK", "kr.", 6.80),
        Currency("MXN", "$", 16.08),
        Currency("NOK", "kr.", 8.17),
        Currency("SEK", "kr.", 8.58),
        Currency("JPY", "¥", 123.83),
    )

    val currencies: List<Currency>

    init {
        this.currencies = defaultCurrencies.map { currency ->
            val conversionRateInPreferences = Preferences.currencyRateFor(currency.name)
            if (conversionRateInPreferences != null) {
                // Use conversion rate from preferences
                Currency(currency.name, currency.symbol, conversionRateInPreferences.toDouble())
            } else {
                // Use default conversion rate
                Currency(currency.name, currency.symbol, currency.conversionRate)
            }
        }
    }

    fun currency(name: String): Currency {
        // Throws NoSuchElementException when no currency has that name.
        return currencies.first { it.name == name }
    }

    fun defaultCurrency(): Currency {
        // With no saved default this looks up USD; a saved name outside the list throws
        // NoSuchElementException.
        return currencies.first { it.name ==  (Preferences.defaultCurrency() ?: systemCurrency.name) }
    }
}
