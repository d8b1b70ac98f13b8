@file:JvmName("FileManagerKt")

package org.sydevio.retrogamecollector.datasource

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import java.io.IOException

import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game

/**
 * Resolves to the files directory joined with identifier.
 */
fun CollectorApp.resourceDirectory(): String {
    return FileManager.resourceDirectoryFor(this)
}

/**
 * Checks the non-PAL cover for the game's mediaId.
 */
fun CollectorApp.coverExists(game: Game, customIndex: Int?, size: FileManager.Size = FileManager.Size.Regular): Boolean {
    return FileManager.coverExists(game.mediaId, customIndex, this, size)
}

fun CollectorApp.clearResourceDirectory() {
    // Removes the whole directory recursively, including every custom cover added for this app.
    FileManager.deleteDirectory(resourceDirectory())
}

/**
 * Thin wrappers keyed by game.mediaId, with the same defaults as FileManager.
 */
fun CollectorApp.coverWith(game: Game, customIndex: Int?, secondaryCover: Boolean, size: FileManager.Size = FileManager.Size.Regular, imageCache: ImageCache? = null): Drawable? {
    return FileManager.coverWith(game.mediaId, customIndex, secondaryCover, this, size, imageCache)
}

@Throws(IOException::class)
fun CollectorApp.addCustomCover(bitmap: Bitmap, game: Game, customIndex: Int, size: FileManager.Size) {
    FileManager.addCustomCover(bitmap, game.mediaId, customIndex, this, size)
}

fun CollectorApp.deleteCustomCover(game: Game, index: Int) {
    FileManager.deleteCustomCover(game.mediaId, index, this)
}

fun CollectorApp.makePrimaryCover(game: Game, index: Int) {
    FileManager.makePrimaryCover(game.mediaId, index, this)
}
