/*
 * Turns budget transactions into flat rows of text and writes them to a CSV file. exportToCSV maps
 * each transaction through CSVFormat.from, which looks up the game's name through the session's
 * collection manager. CsvProcessor then writes every row to the file.
 */
package org.sydevio.retrogamecollector.datasource

import com.j256.simplecsv.common.CsvColumn
import com.j256.simplecsv.processor.CsvProcessor
import java.io.File
import java.io.IOException
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.model.CollectorApp

class CSVTransactionsExportHandler {
    /**
     * The afterColumn chain fixes the column order as Name, Date, Value, Currency, Copies,
     * Comment. Because every field has a default, Kotlin also generates a no-argument constructor.
     */
    class CSVFormat(
        @CsvColumn(columnName = "Name")
        var name: String = "",
        @CsvColumn(columnName = "Date", afterColumn = "Name")
        var date: String = "",
        @CsvColumn(columnName = "Value", afterColumn = "Date")
        var value: String = "",
        @CsvColumn(columnName = "Currency", afterColumn = "Value")
        var currency: String = "",
        @CsvColumn(columnName = "Copies", afterColumn = "Currency")
        var copies: String = "",
        @CsvColumn(columnName = "Comment", afterColumn = "Copies")
        var comment: String = "") {

        companion object {
            /**
             * A transaction whose media id matches no game, or that has no comment, gets an empty
             * string in that column instead of failing.
             */
            fun from(transaction: BudgetTransaction, app: CollectorApp): CSVFormat {

                val manager = SessionManager.collectionManager(app)

                return CSVFormat(
                    manager.gameWith(transaction.mediaId)?.name ?: "",
                    transaction.date().toLocaleString(),
                    transaction.cost.toString(),
                    transaction.currency.name,
                    transaction.copies.toString(),
                    transaction.comment ?: "")
            }
        }
    }

    companion object {
        @Throws(IOException::class)
        fun exportToCSV(file: File, collection: List<BudgetTransaction>, app: CollectorApp) {
            val list = collection.map {
                CSVFormat.from(it, app)
            }

            val csvProcessor = CsvProcessor<CSVFormat>(CSVFormat::class.java)
            // Passing true writes a header row before the data. An IOException from writing is
            // declared with @Throws so that Java callers must handle it.
            csvProcessor.writeAll(file, list, true)

        }
    }
}
