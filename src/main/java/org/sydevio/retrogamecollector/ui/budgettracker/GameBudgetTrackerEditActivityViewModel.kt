/*
 * Holds the editable state of one budget transaction and turns it into display text and store
 * calls. Starting values come from the given transaction; when it is null they are 1 copy, now,
 * the default currency, 0.0 and no note. The activity reads text from this class, pushes date and
 * currency changes into it, and finally calls saveTransaction or removeTransaction on the
 * collector app's collection manager.
 */
package org.sydevio.retrogamecollector.ui.budgettracker

import android.content.Context
import android.graphics.drawable.Drawable

import java.text.NumberFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.CoversDatasource
import org.sydevio.retrogamecollector.datasource.FileManager
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Currency
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.util.Utils

class GameBudgetTrackerEditActivityViewModel(
    val context: Context,
    val game: Game,
    val transaction: BudgetTransaction?,
    val collectorApp: CollectorApp,
) {
    val coverImage: Drawable? = CoversDatasource(game, collectorApp).coverNoDownloadAt(0, FileManager.Size.Regular)
    val coverName = game.name
    val title = if (transaction == null) {
        context.getString(R.string.newTransaction)
    } else {
        context.getString(R.string.editTransaction)
    }

    private var copies = transaction?.copies ?: 1
    var date = transaction?.date() ?: Date()
    private var currency = transaction?.currency ?: GlobalSessionManager.currencyManager.defaultCurrency()
    private var amount = transaction?.cost ?: 0.0
    private var note = transaction?.comment

    // Purchases are stored with a non-positive cost
    val isBought: Boolean
        get() = amount <= 0

    fun copiesText(): String {
        return copies.toString()
    }

    fun dateText(): String {
        return context.getString(R.string.date) + ": " + Utils.formattedShortDate(date)
    }

    fun currencyText(): String {
        return currency.name
    }

    /**
     * Shows only the magnitude, because the sign is carried by the toggle. A cost of -25.5 shows
     * as "25.5" in an English locale.
     */
    fun amountText(): String {
        // No grouping separators, so the text can be parsed back on save
        return NumberFormat.getNumberInstance(Locale.getDefault()).apply { isGroupingUsed = false }.format(
            kotlin.math.abs(amount)
        )
    }

    fun removeButtonVisible(): Boolean {
        return transaction != null
    }

    /**
     * When there is no note, the enterNoteHere text becomes real field content. saveTransaction
     * maps it back to null.
     */
    fun noteText(): String {
        return note ?: context.getString(R.string.enterNoteHere)
    }

    /**
     * Calendar.getInstance starts at the current moment, so the time of day is kept from now.
     * Months are zero-based here, as in DatePickerDialog.
     */
    fun updateDate(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        calendar[Calendar.YEAR] = year
        calendar[Calendar.MONTH] = monthOfYear
        calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
        date = calendar.time
    }

    fun didUpdateCurrency(currency: Currency) {
        this.currency = currency
    }

    fun saveTransaction(copies: Int, amount: Double, note: String, isBought: Boolean) {
        // Purchases are stored as negative costs: buying for 25.0 stores -25.0, and selling for it
        // stores 25.0.
        val cost = if (isBought) 0 - amount else amount
        val comment = if (note == context.getString(R.string.enterNoteHere)) null else note
        // Milliseconds are divided by 1000 to store whole seconds.
        val transaction = BudgetTransaction(
            -1,
            game.mediaId,
            date.time / 1000,
            cost,
            comment,
            copies,
            currency
        )
        // When editing, both the new object and the original are passed on.
        if (this.transaction != null) {
            SessionManager.collectionManager(collectorApp).didUpdateTransaction(
                transaction,
                this.transaction
            )
        } else {
            SessionManager.collectionManager(collectorApp).didAddNewTransaction(
                transaction,
                false
            )
        }
    }

    /**
     * Does nothing for a new transaction, where the remove button is hidden anyway.
     */
    fun removeTransaction() {
        if (transaction != null) {
            SessionManager.collectionManager(collectorApp).didRemoveTransaction(
                transaction,
                false
            )
        }
    }
}
