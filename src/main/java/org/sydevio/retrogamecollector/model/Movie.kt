/*
 * Builds a movie record from a JSON object. It formats the published date for display using the
 * given Context and passes thumbnail, poster and description through as possibly null values.
 */
package org.sydevio.retrogamecollector.model

import android.content.Context
import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.util.Utils
import org.sydevio.retrogamecollector.util.numeric
import org.sydevio.retrogamecollector.util.pgString

data class Movie(
    val title: String,
    val publishedDate: String?,
    val thumbnail: String?,
    val poster: String?,
    val description: String?
) {
    companion object {
        fun fromJson(jsonObject: JsonObject, context: Context): Movie {
            val publishedDate = jsonObject.pgString("publishedDate")

            return Movie(
                jsonObject.pgString("title") ?: "",
                publishedDate?.let { publishedDate.numeric()?.toIntOrNull()?.let {
                    Utils.formattedDateFromYYYYMMDD(context, it, true, true) } },
                jsonObject.pgString("thumbnail"),
                jsonObject.pgString("poster"),
                jsonObject.pgString("description")
            )
        }
    }
}
