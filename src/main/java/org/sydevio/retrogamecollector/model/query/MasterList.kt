/*
 * Builds a master list from a JSON object: a name, a list of media ids and an optional tag.
 */
package org.sydevio.retrogamecollector.model.query

import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.util.pgString

data class MasterList(val name: String, val mediaIds: List<Int>, val tag: MasterListTag?) {
    companion object {
        /**
         * A missing name becomes an empty string and a missing media array an empty list; the tag
         * text goes to MasterListTag.fromValue.
         */
        fun fromJson(jsonObject: JsonObject): MasterList = MasterList(
            jsonObject.pgString("name") ?:"",
            jsonObject.array("media") ?: emptyList(), // [Int]
            MasterListTag.fromValue(jsonObject.pgString("tag") ?: "")
        )
    }
}
