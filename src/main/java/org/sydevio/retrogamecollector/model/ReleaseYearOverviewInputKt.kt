/*
 * Takes the year as the first four characters of an eight-character release date, and otherwise
 * returns null.
 */
@file:JvmName("ReleaseYearOverviewInputKt")

package org.sydevio.retrogamecollector.model

fun Game.releaseYear(): String? {
    val releaseDate = releaseDate.toString()

    if (releaseDate.length != 8) {
        return null
    }
    return releaseDate.take(4)
}
