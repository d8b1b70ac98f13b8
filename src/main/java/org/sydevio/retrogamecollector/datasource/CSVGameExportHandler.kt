/*
 * Turns a list of games, each paired with its app, into CSV rows and writes them, with a header,
 * to a file. CSVFormat.from fills each row from the game, the app's regional name, a view model's
 * collection-state title and, optionally, a single-game collection value. The CsvColumn
 * annotations set the header names, and the afterColumn links set the column order from Name
 * onward.
 */
package org.sydevio.retrogamecollector.datasource

import android.content.Context

import com.j256.simplecsv.common.CsvColumn
import com.j256.simplecsv.processor.CsvProcessor

import java.io.File

import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.quantity
import org.sydevio.retrogamecollector.viewmodel.CollectionInfoViewModel
import org.sydevio.retrogamecollector.viewmodel.GameStateFragmentViewModel

class CSVGameExportHandler {
    /**
     * Pairs each game with its app, because console name, status and price all depend on the app.
     */
    data class GameApp(val game: Game, val app: CollectorApp)

    /**
     * Every column is a String that defaults to empty. This lets from use the no-argument
     * constructor, and blank cells export as empty text.
     */
    class CSVFormat(
        consoleName: String = "",
        name: String = "",
        status: String = "",
        copies: String = "",
        note: String = "",
        info: String = "",
        price: String = "",
    ) {
        @CsvColumn(columnName = "Console")
        var consoleName: String = consoleName

        @CsvColumn(columnName = "Name")
        var name: String = name

        /**
         * The afterColumn chain orders the columns Name, Status, Copies, Note, Info, Price.
         */
        @CsvColumn(columnName = "Status", afterColumn = "Name")
        var status: String = status

        @CsvColumn(columnName = "Copies", afterColumn = "Status")
        var copies: String = copies

        @CsvColumn(columnName = "Note", afterColumn = "Copies")
        var note: String = note

        @CsvColumn(columnName = "Info", afterColumn = "Note")
        var info: String = info

        @CsvColumn(columnName = "Price (USD)", afterColumn = "Info")
        var price: String = price

        companion object {
            /**
             * Builds one row. When includePricing is false the price cell stays empty; otherwise
             * it holds the collection value computed for a list containing only this game.
             */
            fun from(
                game: Game,
                context: Context,
                includePricing: Boolean,
                app: CollectorApp,
            ) = CSVFormat().also {
                it.consoleName = app.regionalName()
                it.name = game.name
                it.status = GameStateFragmentViewModel(context, game, false, app)
                    .collectionStateButtonTitle()
                // Counts only the Game item quantity, not the other GameQuantity items.
                it.copies = game.quantities.quantity(GameQuantity.Item.Game).toString()
                it.note = game.info?.note ?: ""
                it.info = game.info?.cartInfo ?: ""
                it.price = when (includePricing) {
                    true -> CollectionInfoViewModel.collectionInfoFrom(listOf(game), app).collectionValue.toString()
                    false -> ""
                }
            }
        }
    }

    companion object {
        fun exportToCSV(
            context: Context,
            file: File,
            includePricing: Boolean,
            collection: List<GameApp>,
        ) {
            CsvProcessor(CSVFormat::class.java).also { processor ->
                val list = collection.map {
                    CSVFormat.from(it.game, context, includePricing, it.app)
                }

                // The third argument true writes the header row before the data rows.
                processor.writeAll(file, list, true)
            }
        }
    }
}
