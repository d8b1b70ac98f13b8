/*
 * Converts budget transactions into a sync form made mostly of strings, and parses that form back
 * from JSON. fromTransaction turns ids, date, copies, currency and changedOn into text and maps
 * vaporize through pgIntValue. fromTransactions applies it to a list, and fromJson reads the same
 * fields by lowercase keys.
 */
package org.sydevio.retrogamecollector.model.sync

import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.util.pgIntValue

data class BudgetTransactionInput(
    val transactionId: String,
    val mediaId: String,
    val date: String,
    val cost: Double,
    val comment: String?,
    val copies: String,
    val currency: String,
    val changedOn: String,
    val vaporize: String
) {
    companion object {

        /**
         * Only cost stays numeric. changedOn passes through toLong before becoming text, and
         * currency is sent as its name.
         */
        fun fromTransaction(transaction: BudgetTransaction): BudgetTransactionInput {
            val newTransaction = BudgetTransactionInput(
                transaction.transactionId.toString(),
                transaction.mediaId.toString(),
                transaction.dateValue.toString(),
                transaction.cost,
                transaction.comment,
                transaction.copies.toString(),
                transaction.currency.name,
                transaction.changedOn.toLong().toString(),
                transaction.vaporize.pgIntValue()
            )

            return newTransaction
        }

        /**
         * map keeps the input order, and an empty list gives an empty list.
         */
        fun fromTransactions(transactions: List<BudgetTransaction>): List<BudgetTransactionInput>? {
            return transactions.map { BudgetTransactionInput.fromTransaction(it) }
        }


        /**
         * Missing keys become empty strings, so the comment read here is never null, and a missing
         * cost reads as 0.0.
         */
        fun fromJson(jsonObject: JsonObject): BudgetTransactionInput {
            val myTransaction = BudgetTransactionInput(
                jsonObject.string("transactionid") ?: "",
                jsonObject.string("mediaid") ?: "",
                jsonObject.string("date") ?: "",
                jsonObject.double("cost") ?: 0.0,
                jsonObject.string("comment") ?: "",
                jsonObject.string("copies") ?: "",
                jsonObject.string("currency") ?: "",
                jsonObject.string("changedon") ?: "",
                jsonObject.string("vaporize") ?: ""
            )

            return myTransaction
        }
    }
}
