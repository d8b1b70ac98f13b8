/*
 * Parses the reference game database from a JSON object with a "games" array, turning each array
 * entry into a ReferenceDBGame. Each entry is read field by field. Entries missing a required
 * field are dropped, while optional fields stay null or take a default.
 */
package org.sydevio.retrogamecollector.model.query

import com.beust.klaxon.JsonObject

data class ReferenceDB(
            val referenceGames: List<ReferenceDBGame>
    ) {
        companion object {
            fun fromJson(jsonObject: JsonObject): ReferenceDB {
                // A missing "games" array gives null here, which becomes an empty list at the end
                // of the chain.
                val R = jsonObject.array<JsonObject>("games")
                // Entries without name, publisher or media id are skipped
                val referenceGames: List<ReferenceDBGame> =
                    R?.mapNotNull {
                        val name: String? = it.string("name")
                        val publisher: String? = it.string("publisher")
                        val releaseDate: Int? = it.int("releaseDate")
                        val mediaId: Int? = it.int("mediaid")
                        val pid: String? = it.string("pid")
                        val pidSecondary: String? = it.string("pidSecondary")
                        val wiki: String? = it.string("wiki")
                        // A missing media type defaults to 0 here, while releaseDate stays
                        // nullable until the game is built.
                        val mediaTypeRaw: Int = it.int("mediaType") ?: 0

                        // For example, an entry with a name and publisher but no "mediaid" maps to
                        // null, and mapNotNull drops it.
                        if (name != null && publisher != null && mediaId != null)
                            ReferenceDBGame(
                                name,
                                publisher,
                                releaseDate ?: 0,
                                mediaId,
                                pid,
                                pidSecondary,
                                wiki,
                                mediaTypeRaw
                            )
                        else
                            null
                    } ?: emptyList()
                // The kept games keep their order from the JSON array.
                return ReferenceDB(referenceGames)
            }
        }
    }
