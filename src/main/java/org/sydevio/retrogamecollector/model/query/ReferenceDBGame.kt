/*
 * Holds one reference game: name, publisher and media id are always set, while pid, pidSecondary
 * and wiki may be null.
 */
package org.sydevio.retrogamecollector.model.query

data class ReferenceDBGame(
            val name: String,
            val publisher: String,
            val releaseDate: Int,
            val mediaId: Int,
            val pid: String?,
            val pidSecondary: String?,
            val wiki: String?,
            val mediaTypeRaw: Int
        )
