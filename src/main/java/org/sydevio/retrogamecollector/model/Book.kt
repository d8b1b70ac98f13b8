/*
 * Parses a Book from a JSON object with the pg* helpers and swaps missing values for defaults:
 * title and author become empty strings, and the optional fields become null. The published date
 * is turned into a number and passed to Utils.formattedDateFromYYYYMMDD, so the stored date is
 * already formatted for display.
 */
package org.sydevio.retrogamecollector.model

import android.content.Context

import com.beust.klaxon.JsonObject

import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.util.numeric
import org.sydevio.retrogamecollector.util.pgString

data class Book(val title: String,
                         val author: String,
                         val publishedDate: String?,
                         val thumbnail: String?,
                         val description: String?)
{
    companion object
    {
        fun fromJson(jsonObject: JsonObject, context: Context): Book
        {
            // The date becomes null unless numeric() gives a string that fits toIntOrNull. Only a
            // parsed number reaches the formatter.
            val publishedDate = jsonObject.pgString("publishedDate")?.numeric()?.toIntOrNull()?.let { yyyy_mm_dd ->
                Utils.formattedDateFromYYYYMMDD(context = context, rawDate = yyyy_mm_dd)
            }

            // The authors array is joined with ", ", so ["A", "B"] becomes "A, B". A missing array
            // gives "".
            return Book(jsonObject.pgString("title") ?: "",
                        jsonObject.array<Any>("authors")?.let { arrayJson -> arrayJson.joinToString(separator = ", ") } ?: "",
                        publishedDate,
                        jsonObject.pgString("thumbnail"),
                        jsonObject.pgString("description"))
        }
    }
}
