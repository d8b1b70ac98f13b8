/*
 * Holds a budget transaction tied to a media item. It is built from JSON by fromJson and can be
 * updated in place from another instance. dateValue is kept in seconds and turned into a Date when
 * needed. The sync fields changedOn and vaporize, from PGSyncObject, are set apart from the
 * constructor.
 */
package org.sydevio.retrogamecollector.model

import com.beust.klaxon.JsonObject

import java.util.Date

import org.sydevio.retrogamecollector.util.pgBoolean
import org.sydevio.retrogamecollector.util.pgDouble
import org.sydevio.retrogamecollector.util.pgInt
import org.sydevio.retrogamecollector.util.pgString
import org.sydevio.retrogamecollector.util.pgStringNotEmpty

data class BudgetTransaction(val transactionId: Int,
                                      val mediaId: Int,
                                      var dateValue: Long,
                                      var cost: Double,
                                      var comment: String?,
                                      var copies: Int,
                                      var currency: Currency): PGSyncObject()
{
    /**
     * dateValue is in seconds and Date takes milliseconds, hence the factor of 1000. For example,
     * 1700 becomes 1,700,000 ms.
     */
    fun date(): Date = Date(this.dateValue * 1000)

    /**
     * Only the editable fields are copied. transactionId, mediaId and the sync fields changedOn
     * and vaporize keep their current values.
     */
    fun updateWithValuesFrom(transaction: BudgetTransaction)
    {
        this.dateValue = transaction.dateValue
        this.cost      = transaction.cost
        this.comment   = transaction.comment
        this.copies    = transaction.copies
        this.currency  = transaction.currency
    }

    companion object
    {
        fun fromJson(jsonObject: JsonObject): BudgetTransaction
        {
            // A missing number becomes 0 or 0.0. The date is read as a double and truncated by
            // toLong, so 12.9 becomes 12. The Currency gets only its code from the JSON; its other
            // two arguments are fixed at "" and 0.0.
            val budgetTransaction = BudgetTransaction(jsonObject.pgInt("transactionid") ?: 0,
                                                      jsonObject.pgInt("mediaid") ?: 0,

                                                      jsonObject.pgDouble("date")?.toLong() ?: 0,
                                                      jsonObject.pgDouble("cost") ?: 0.0,
                                                      jsonObject.pgStringNotEmpty("comment"),
                                                      jsonObject.pgInt("copies") ?: 0,
                                                      Currency (jsonObject.pgString("currency") ?: "",
                                                                "",
                                                                0.0))

            // changedOn and vaporize are set after construction because they are not constructor
            // parameters. vaporize comes from the "vaporizeInt" key through pgBoolean.
            budgetTransaction.changedOn  = jsonObject.pgDouble("changedon") ?: 0.0
            budgetTransaction.vaporize   = pgBoolean(jsonObject, "vaporizeInt")

            return budgetTransaction
        }
    }
}
