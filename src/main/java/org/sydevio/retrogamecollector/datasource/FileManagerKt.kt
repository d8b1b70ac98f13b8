/*
 * Exposes FileManager's cover and directory operations as top-level functions that take a Game and
 * pass its mediaId along, with the app argument first. The JvmName annotation fixes the class name
 * Java callers see.
 */
@file:JvmName("FileManagerKt")

package org.sydevio.retrogamecollector.datasource

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import java.io.IOException

import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game

fun resourceDirectory(app: CollectorApp): String {
    return FileManager.resourceDirectoryFor(app)
}

fun coverExists(app: CollectorApp, game: Game, customIndex: Int?, size: FileManager.Size = FileManager.Size.Regular): Boolean {
    return FileManager.coverExists(game.mediaId, customIndex, app, size)
}

/**
 * Removes the app's whole cover folder, custom covers included.
 */
fun clearResourceDirectory(app: CollectorApp) {
    FileManager.deleteDirectory(resourceDirectory(app))
}

/**
 * The defaults match FileManager.coverWith, so leaving out size and cache decodes a
 * full-resolution cover without caching it.
 */
fun coverWith(app: CollectorApp, game: Game, customIndex: Int?, secondaryCover: Boolean, size: FileManager.Size = FileManager.Size.Regular, imageCache: ImageCache? = null): Drawable? {
    return FileManager.coverWith(game.mediaId, customIndex, secondaryCover, app, size, imageCache)
}

@Throws(IOException::class)
fun addCustomCover(app: CollectorApp, bitmap: Bitmap, game: Game, customIndex: Int, size: FileManager.Size) {
    FileManager.addCustomCover(bitmap, game.mediaId, customIndex, app, size)
}

fun deleteCustomCover(app: CollectorApp, game: Game, index: Int) {
    FileManager.deleteCustomCover(game.mediaId, index, app)
}

fun makePrimaryCover(app: CollectorApp, game: Game, index: Int) {
    FileManager.makePrimaryCover(game.mediaId, index, app)
}
