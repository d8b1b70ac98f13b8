/*
 * Builds a listing record from a JSON object. Title and description arrive as Base64 text and are
 * decoded, while vendor, the five currency prices and both URLs are copied as plain strings.
 */
package org.sydevio.retrogamecollector.model

import android.util.Base64
import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.util.pgString

data class MarketItem(
    val title: String,
    val vendor: String,
    val priceGBP: String,
    val priceEUR: String,
    val priceCAD: String,
    val priceAUD: String,
    val priceUSD: String,
    val imageUrl: String,
    val description: String,
    val productUrl: String,
) {
    companion object {
        fun fromJson(jsonObject: JsonObject): MarketItem {
            // Decodes URL-safe Base64 text; invalid input yields an empty string
            fun decode(input: String): String {
                return try {
                    // URL_SAFE selects the alphabet that uses '-' and '_' in place of '+' and '/'.
                    // The decoded bytes are read as UTF-8 and trimmed of surrounding whitespace.
                    Base64.decode(input, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).toString(Charsets.UTF_8).trim()
                } catch (e: Exception) {
                    ""
                }
            }

            // When pgString yields null, the field falls back to an empty string, so every field
            // is non-null. Prices stay unparsed text.
            return MarketItem(
                decode(jsonObject.pgString("title") ?: ""),
                jsonObject.pgString("vendor") ?: "",
                jsonObject.pgString("priceGBP") ?: "",
                jsonObject.pgString("priceEUR") ?: "",
                jsonObject.pgString("priceCAD") ?: "",
                jsonObject.pgString("priceAUD") ?: "",
                jsonObject.pgString("priceUSD") ?: "",
                jsonObject.pgString("imageUrl") ?: "",
                decode(jsonObject.pgString("description") ?: ""),
                jsonObject.pgString("productUrl") ?: ""
            )
        }
    }
}
