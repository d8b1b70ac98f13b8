/*
 * Groups market items under a category name. The name comes from the JSON "name" key, and each
 * product entry is parsed by MarketItem.fromJson.
 */
package org.sydevio.retrogamecollector.model

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.util.pgString

data class MarketCategory(
        val category: String,
        val products: List<MarketItem>)
{
    companion object
    {
        fun fromJson(jsonObject: JsonObject): MarketCategory
        {
            return MarketCategory(
                    category = jsonObject.pgString("name") ?: "",
                    products = (jsonObject.get("products") as? JsonArray<JsonObject>)?.map {
                        MarketItem.fromJson(it)
                    } ?: emptyList())
        }
    }
}
