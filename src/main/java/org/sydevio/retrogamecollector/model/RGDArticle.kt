/*
 * Builds an article record from a JSON object. The content type string is resolved through
 * RGDContentType.fromValue into a nullable enum, creator and title default to empty text, and
 * imageUrl may stay null.
 */
package org.sydevio.retrogamecollector.model

import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.util.pgString

data class RGDArticle(
    val contentType :  RGDContentType?,
    val creatorName : String,
    val title: String,
    val imageUrl: String?,
) {

    companion object {
        fun fromJson(jsonObject: JsonObject): RGDArticle {
            return RGDArticle(
                RGDContentType.fromValue(jsonObject.pgString("contentType") ?: ""),
                jsonObject.pgString("creatorName") ?: "",
                jsonObject.pgString("title") ?: "",
                jsonObject.pgString("imageUrl"),
            )
        }
    }
}
