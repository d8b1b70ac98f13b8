/*
 * Stores budget transactions in the BudgetTransactions table and reads them back. Inserting with a
 * given id first deletes that row and then writes the new values under the same id, so the insert
 * acts as a replace. Retrieval builds a filtered SELECT, turns each row into a BudgetTransaction,
 * and looks up its currency by name through the session's currency manager.
 */
package org.sydevio.retrogamecollector.datasource

import android.content.ContentValues

import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.util.safeRawQuery

fun DBHandler.insertBudgetTransaction(budgetTransaction: BudgetTransaction, transactionId: Int? = null) {
    val values = ContentValues()
    // With an id, the old row is removed before the insert. Without an id, the transactionid
    // column is left out of the values entirely.
    if (transactionId != null) {
        deleteTransaction(transactionId)
        values.put("transactionid", transactionId)
    }
    values.put("mediaid", budgetTransaction.mediaId)
    values.put("dateValue", budgetTransaction.dateValue)
    values.put("cost", budgetTransaction.cost)
    // A null comment is left out, so the column keeps whatever the table gives it by default.
    if (budgetTransaction.comment != null) {
        values.put("comment", budgetTransaction.comment)
    }
    values.put("copies", budgetTransaction.copies)
    values.put("currency", budgetTransaction.currency.name)
    values.put("changedOn", budgetTransaction.changedOn)
    insertQueryInto("BudgetTransactions", values)
}

fun DBHandler.deleteTransaction(transactionId: Int) {
    executeQuery("DELETE FROM BudgetTransactions WHERE transactionid = $transactionId")
}


fun DBHandler.retrieveBudgetTransactions(mediaId: Int? = null, newerThan: Long? = null): ArrayList<BudgetTransaction> {
    var query =
        "SELECT transactionid, mediaid, dateValue, cost, comment, copies, currency, changedOn FROM BudgetTransactions"

    // The always-true clause lets each optional filter below be appended with " AND" without
    // tracking whether it is the first.
    query += " WHERE 1=1"

    if (mediaId != null) {
        query += " AND mediaId = $mediaId"
    }

    if (newerThan != null) {
        // This is a strict comparison, so a row whose changedon equals newerThan is not returned.
        query += " AND changedon > $newerThan"
    }

    query += " ORDER BY dateValue"

    // If there is no readable database, the result is an empty list rather than an error.
    val resultSet = dbRead?.safeRawQuery(query) ?: return ArrayList()
    val results = ArrayList<BudgetTransaction>()
    try {
        while (resultSet.moveToNext()) {
            // The column indexes follow the SELECT order above: 0 is transactionid through 7 is
            // changedOn.
            val transactionId = resultSet.getInt(0)
            val mediaId = resultSet.getInt(1)
            val dateValue = resultSet.getLong(2)
            val cost = resultSet.getDouble(3)
            val comment = resultSet.getString(4)
            val copies = resultSet.getInt(5)
            val currencyString = resultSet.getString(6)
            val changedOn = resultSet.getDouble(7)
            val currency = GlobalSessionManager.currencyManager.currency(currencyString)
            val transaction = BudgetTransaction(transactionId, mediaId, dateValue, cost, comment, copies, currency)
            transaction.changedOn = changedOn
            results.add(transaction)
        }
    }
    finally {
        resultSet.close()
    }
    return results
}
