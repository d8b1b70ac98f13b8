/*
 * Looks up console icons by identifier. A custom console gets a blank console image with its
 * type's glyph drawn centered on top. Any other identifier loads a bundled PNG under appicons/,
 * falling back to a previously downloaded file. Non-full-size results are kept in a concurrent map
 * that resetCustomCollectionCache trims. retrieveRemoteIcon downloads a missing icon and then
 * resolves it again through the same lookup.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.joanzapata.iconify.IconDrawable
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import org.sydevio.retrogamecollector.coordinator.DownloadManager
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.FileManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.toBitmap

class AppIconDatasource {

    /**
     * Keys are the identifier exactly as passed, not lowercased, so "SNES" and "snes" are cached
     * separately.
     */
    private var imageCache = ConcurrentHashMap<String, Drawable>()

    fun resetCustomCollectionCache() {
        val selectedCustomConsoleIds = SessionManager.customCollectionDatasource
            .customConsoles.map { it.settings.prefs_SHORTAPPID }
        // Only cached keys that match a current custom console's short app id are removed; ids no
        // longer in the list stay cached.
        val itemsToDelete = imageCache.keys.filter {
            selectedCustomConsoleIds.contains(it)
        }
        itemsToDelete.forEach {
            imageCache.remove(it)
        }
    }

    fun requestIconFor(identifier: String, fullSize: Boolean = false): Drawable? {
        return when {
            // Full-size requests bypass the cache, so they are loaded again on every call and
            // never stored.
            fullSize -> retrieveAssetFor(identifier)
            imageCache[identifier] == null -> {
                val rawIcon = retrieveAssetFor(
                    identifier,
                    iconDimension,
                    iconDimension
                )
                // ConcurrentHashMap cannot hold null values, so a missing icon is not cached and
                // is looked up again on the next request.
                when (rawIcon) {
                    null -> {}
                    else -> {
                        imageCache[identifier] = rawIcon
                    }
                }
                imageCache[identifier] }
            else -> imageCache[identifier]
        }
    }

    private fun retrieveAssetFor(identifier: String, width: Int? = null, height: Int? = null): Drawable? {
        val customConsole = SessionManager.customCollectionDatasource.customConsoles
            .firstOrNull { it.settings.prefs_SHORTAPPID == identifier }
        // A custom console is matched by its short app id; with no match the identifier is treated
        // as a regular console name.
        return when(val customType = customConsole?.customConsoleType) {
            null -> {
                // For example, "SNES" becomes appicons/snes.png; a bundled asset takes precedence
                // over a downloaded file of the same name.
                val fileNameFormat =
                    "appicons/${identifier.toLowerCase(Locale.getDefault())}.png"
                FileManager.asset(fileNameFormat) ?:
                    FileManager.remoteSavedIcon(identifier.toLowerCase(Locale.getDefault()))
            }
            else -> {
                retrieveCustomCollectionIcon(CollectorApplication.appContext(), customType)
            }
        }
    }

    fun hasRemoteIcon(identifier: String): Boolean {
        val fileName = "${identifier.toLowerCase(Locale.getDefault())}.png"
        // Checks the directory and file name that retrieveRemoteIcon passes to the downloader.
        val saveFile = File(CollectorApplication.appContext().filesDir.path + "/" + fileName)
        return saveFile.exists()
    }

    fun retrieveRemoteIcon(identifier: String, onCompletion: (Drawable?) -> Unit) {

        val fileName = "${identifier.toLowerCase(Locale.getDefault())}.png"
        val url = "http://media-alt.icons-host.example/$fileName"
        // On success the icon is resolved through retrieveAssetFor, so a bundled asset still wins
        // and the result is not added to imageCache.
        DownloadManager.download(
            url,
            fileName,
            CollectorApplication.appContext().filesDir.path,
            onDownloadCreated = { },
            onSuccess =  {
                onCompletion(retrieveAssetFor(identifier))
            },
            onFailure =  {
                onCompletion(null)
            }
        )
    }

    fun retrieveCustomCollectionIcon(context: Context, customCollectionType: CollectorApp.CustomConsoleType): Drawable? {
        // If the console_blank base image cannot be loaded, nothing is drawn and the method
        // returns null.
        retrieveAssetFor("console_blank")?.let { toBitmap(it) }?.let { baseBitmap ->
            toBitmap(
                IconDrawable(context, customCollectionType.icon())
                    .colorRes(R.color.asbestosPitchDark)
                    .sizePx(120)
            ).let {
                // This return exits the whole function with the composited drawable.
                return BitmapDrawable(context.resources, merge(baseBitmap, it))
            }
        }

        return null
    }

    // Draws the second image centered on top of the first one
    private fun merge(firstImage: Bitmap, secondImage: Bitmap): Bitmap {
        // Drawing into a new bitmap of the base's size and config leaves both source bitmaps
        // untouched.
        val mutableBitmap = Bitmap.createBitmap(
            firstImage.width, firstImage.height, firstImage.config
        )
        val canvas = Canvas(mutableBitmap)
        canvas.drawBitmap(firstImage, 0f, 0f, null)
        // A 200x200 base with a 120x120 glyph gives an offset of 100 - 60 = 40 on each axis. The
        // glyph's half uses integer division, so a width of 121 also gives 60.
        canvas.drawBitmap(
            secondImage,
            firstImage.width / 2f - secondImage.width / 2,
            firstImage.height / 2f - secondImage.height / 2,
            null
        )
        return mutableBitmap
    }

    companion object {
        private const val iconDimension = 100
    }
}
