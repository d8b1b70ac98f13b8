/*
 * Derives the display strings and colour style for one budget transaction cell from the
 * transaction and the game it refers to.
 */
package org.sydevio.retrogamecollector.ui.budgettracker

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.Utils

class GameBudgetTrackerCellViewModel(val transaction: BudgetTransaction, val collectorApp: CollectorApp) {

    enum class Style {
        Positive,
        Negative
    }

    /**
     * Built once at construction from the copy count and the name of the game looked up by media
     * id, as in "2x " followed by that name.
     */
    private val title = "${transaction.copies}x ${SessionManager.collectionManager(collectorApp).gameWith(transaction.mediaId)?.name}"

    fun dateText(): String {
        return Utils.formattedShortDate(transaction.date())
    }

    fun amountText(): String {
        // Sign and magnitude are handled separately. A cost of -12.5 gives "- ", then 12.5
        // formatted for the default locale, then the upper-cased currency name. Zero counts as
        // positive.
        val amountPrefix = if (transaction.cost < 0.0) "- " else "+ "
        val formattedAmount = NumberFormat.getNumberInstance(Locale.getDefault()).format(abs(transaction.cost))
        val currency = transaction.currency.name.toUpperCase()
        return "$amountPrefix$formattedAmount $currency"
    }

    private fun hasComment(): Boolean {
        return transaction.comment?.isNotEmpty() == true
    }

    /**
     * With a non-empty comment, the comment becomes the description and the title moves to the
     * header label. Otherwise the title is the description and the header label is blank.
     */
    fun descriptionText(): String {
        return if (hasComment()) (transaction.comment ?: "") else title
    }

    fun style(): Style {
        return if (transaction.cost < 0.0) Style.Negative else Style.Positive
    }

    fun titleLabel(): String {
        return if (hasComment()) title else ""
    }
}
