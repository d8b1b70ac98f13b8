/*
 * Finds, decodes, caches and rearranges game cover images, which live either in the APK assets or
 * in a per-app folder under the app's private files directory. Every cover operation first builds
 * a file name through coverPathWith, which also decides whether that name is an asset or a file.
 * Reads go through decodePath, which measures the image before decoding it with a power-of-two
 * sample size, and thumbnail results can be kept in a caller-supplied ImageCache. Custom covers
 * form a numbered sequence, so deleting one shifts later indexes down and promoting one swaps it
 * through a temporary index.
 */
package org.sydevio.retrogamecollector.datasource

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.copyTo

class FileManager {
    /**
     * Tells coverWith and coverExists whether a path is opened through the AssetManager or as a
     * plain file.
     */
    enum class AssetType {
        Resource, Assets
    }

    /**
     * Besides choosing the file name ending, each size maps to a quality number: decodePath uses
     * it as the minimum edge in pixels when subsampling, and coverWith compares it to decide
     * whether to cache.
     */
    enum class Size {
        Regular, Thumbnail, InBetween;

        /**
         * Regular gives 100, which decodePath treats as decoding at full resolution.
         */
        fun quality(): Int {
            return when (this) {
                Regular -> 100
                InBetween -> 90
                Thumbnail -> 70
            }
        }
    }

    companion object {
        /**
         * Each app gets its own folder, named after its identifier, inside the app's files
         * directory.
         */
        fun resourceDirectoryFor(app: CollectorApp): String {
            val baseUrl = CollectorApplication.appContext().getFilesDir().toString()
            return "$baseUrl/${app.identifier}"
        }

        fun resourceDirectoryExistsFor(app: CollectorApp): Boolean {
            val path = resourceDirectoryFor(app)
            val file = File(path)
            return file.isDirectory()
        }

        fun deleteDirectory(path: String) {
            val fileOrDirectory = File(path)
            fileOrDirectory.deleteRecursively()
        }

        fun debugCreateResourceDirectory(app: CollectorApp) {
            File(resourceDirectory(app)).mkdir()
        }

        private fun coverPathWith(mediaId: Int, customIndex: Int?, secondaryCover: Boolean, app: CollectorApp, size: Size = Size.Regular): Pair<String, AssetType> {
            var mediaIdSuffix = mediaId.toString()
            if (customIndex != null) {
                mediaIdSuffix += "_$customIndex"
            }
            if (secondaryCover) {
                mediaIdSuffix += "_PAL"
            }
            mediaIdSuffix += if (size == Size.Regular) ".jpg" else "_small@2x.jpg"

            // Built-in apps ship their primary covers as assets; custom covers live in the files directory
            return if (app.builtIn && customIndex == null) {
                Pair("${app.identifier}/$mediaIdSuffix", AssetType.Assets)
            } else {
                Pair("${resourceDirectory(app)}/$mediaIdSuffix", AssetType.Resource)
            }
        }

        /**
         * Reads a PNG named after the identifier from the files directory with thumbnail
         * subsampling, and returns null rather than throwing when the file is missing or cannot be
         * decoded.
         */
        fun remoteSavedIcon(identifier: String): Drawable? {
            val baseUrl = CollectorApplication.appContext().getFilesDir().toString()
            val path = "$baseUrl/$identifier.png"

            return try {
                val bitmap = decodePath(path, Size.Thumbnail.quality())
                if (bitmap == null) null else BitmapDrawable(CollectorApplication.appContext().resources, bitmap)
            } catch (e: IOException) {
                null
            } catch (e: OutOfMemoryError) {
                null
            }
        }

        /**
         * A cache hit for the computed path skips decoding entirely. A null result means the cover
         * is absent or could not be decoded, so callers can fall back to defaultCover.
         */
        fun coverWith(mediaId: Int, customIndex: Int?, secondaryCover: Boolean, app: CollectorApp, size: Size = Size.Regular, imageCache: ImageCache? = null): Drawable? {
            val (path, assetType) = coverPathWith(mediaId, customIndex, secondaryCover, app, size)

            imageCache?.requestImageFor(path)?.let {
                return it
            }

            return try {
                when (assetType) {
                    AssetType.Resource, AssetType.Assets -> {
                        val bitmap = decodePath(path, size.quality(), assetType == AssetType.Assets) ?: return null
                        val drawable = BitmapDrawable(CollectorApplication.appContext().resources, bitmap)

                        // Only thumbnail-quality results go into the cache, so Regular and
                        // InBetween covers are decoded again on every call.
                        if (size.quality() <= Size.Thumbnail.quality()) {
                            imageCache?.setImageFor(path, drawable)
                        }

                        drawable
                    }
                }
            } catch (e: IOException) {
                null
            } catch (e: OutOfMemoryError) {
                null
            }
        }

        /**
         * Opens the source twice because decoding consumes the stream. The first pass reads only
         * the dimensions, and the second decodes the pixels at the chosen sample size. A missing
         * file or asset yields null.
         */
        private fun decodePath(path: String, quality: Int, fromAssets: Boolean = false): Bitmap? {
            val file = File(path)
            val open = { if (fromAssets) CollectorApplication.appContext().assets.open(path) else FileInputStream(file) }

            return try {
                val originalOptions = BitmapFactory.Options()
                originalOptions.inJustDecodeBounds = true
                open().use { BitmapFactory.decodeStream(it, null, originalOptions) }

                // Halve the sample size while both dimensions stay at or above the requested quality
                var scale = 1
                if (quality < 100) {
                    var widthTmp = originalOptions.outWidth
                    var heightTmp = originalOptions.outHeight

                    // For an 800x600 image at quality 70, halving at scale 1, 2 and 4 gives
                    // 400x300, 200x150 and 100x75, all at least 70, so scale reaches 8. At 8 the
                    // halved width of 50 falls below 70, the loop stops, and the decode is about
                    // 100x75.
                    while (true) {
                        if ((widthTmp / scale / 2) < quality || (heightTmp / scale / 2) < quality) {
                            break
                        }
                        scale *= 2
                    }
                }

                val options = BitmapFactory.Options()
                options.inSampleSize = scale
                open().use { BitmapFactory.decodeStream(it, null, options) }
            } catch (e: FileNotFoundException) {
                null
            }
        }

        /**
         * Scales only when both target dimensions are given; otherwise the asset keeps its decoded
         * size. The filter flag is false, so scaling is done without smoothing.
         */
        fun asset(path: String, scaledWidth: Int? = null, scaledHeight: Int? = null): Drawable? {
            return try {
                val assetManager = CollectorApplication.appContext().resources.assets
                val bitmapOriginal = BitmapFactory.decodeStream(BufferedInputStream(assetManager.open(path)))

                var bitmap = bitmapOriginal

                if (scaledHeight != null && scaledWidth != null) {
                    bitmap = Bitmap.createScaledBitmap(bitmapOriginal, scaledWidth, scaledHeight, false)
                }

                BitmapDrawable(CollectorApplication.appContext().resources, bitmap)
            } catch (e: IOException) {
                null
            }
        }

        /**
         * Only Thumbnail gets the small placeholder; Regular and InBetween share the full-size
         * one.
         */
        fun defaultCover(size: Size = Size.Regular): Drawable? {
            val drawableId = when(size) {
                Size.Thumbnail -> R.drawable.cover_missing_small
                else -> R.drawable.cover_missing
            }
            return CollectorApplication.appContext().getDrawable(drawableId)
        }

        /**
         * Always checks the primary name, without the _PAL suffix. A non-null custom index always
         * yields a file path, so the asset branch is reached only for built-in apps with no index.
         */
        fun coverExists(mediaId: Int, customIndex: Int?, app: CollectorApp, size: Size = Size.Regular): Boolean {
            val (path, assetType) = coverPathWith(mediaId, customIndex, false, app, size)

            return when (assetType) {
                AssetType.Resource -> File(path).exists()
                AssetType.Assets -> {
                    try {
                        CollectorApplication.appContext().assets.open(path)
                        true
                    } catch (e: IOException) {
                        false
                    }
                }
            }
        }

        /**
         * Saves the bitmap as JPEG with compression quality 90, whatever the Size, and creates the
         * app folder first when it is missing.
         */
        @Throws(IOException::class)
        fun addCustomCover(bitmap: Bitmap, mediaId: Int, customIndex: Int, app: CollectorApp, size: Size) {
            val (path, _) = FileManager.coverPathWith(mediaId, customIndex, false, app, size)
            val targetFile = File(path)
            targetFile.getParentFile().mkdirs()
            targetFile.createNewFile()
            var outputStream: FileOutputStream? = null
            try {
                outputStream = FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            } catch (e: Exception) {
            } finally {
                try {
                    outputStream?.close();
                } catch (e: IOException) {
                }
            }
        }

        /**
         * Keeps custom indexes contiguous. After the given slot is removed in Regular and
         * Thumbnail sizes, each later index moves down by one until the first missing index. For
         * example, deleting 1 when 1, 2 and 3 exist moves 2 to 1 and 3 to 2. InBetween files are
         * not touched.
         */
        fun deleteCustomCover(mediaId: Int, index: Int, app: CollectorApp) {
            // Delete the current one
            listOf(Size.Regular, Size.Thumbnail).forEach { size ->
                val (fromPath, _) = FileManager.coverPathWith(mediaId, index, false, app, size)
                File(fromPath).delete()
            }

            // Move the others up
            listOf(Size.Regular, Size.Thumbnail).forEach { size ->
                var i = 1
                // Each size is walked separately, so Regular and Thumbnail stop at their own first
                // gap.
                while (coverExists(mediaId, index + i, app, size)) {
                    val (fromPath, _) = FileManager.coverPathWith(mediaId, index + i, false, app, size)
                    val (toPath, _) = FileManager.coverPathWith(mediaId, index + i - 1, false, app, size)

                    val fromFile = File(fromPath)
                    val toFile = File(toPath)

                    fromFile.copyTo(toFile)
                    fromFile.delete()
                    i++
                }
            }
        }

        /**
         * Swaps the cover at index with the one at index 0 in three moves through temporary index
         * 9999: 0 to 9999, index to 0, then 9999 to index. Each move finishes for both sizes
         * before the next one starts.
         */
        fun makePrimaryCover(mediaId: Int, index: Int, app: CollectorApp) {
            val indexGeneration = 0
            val indexFuture = 9999

            // Create a backup of the current cover
            listOf(Size.Regular, Size.Thumbnail).forEach { size ->
                val (fromPath, _) = FileManager.coverPathWith(mediaId, indexGeneration, false, app, size)
                val (toPath, _) = FileManager.coverPathWith(mediaId, indexFuture, false, app, size)

                val fromFile = File(fromPath)
                val toFile = File(toPath)

                File(fromPath).copyTo(toFile)
                fromFile.delete()
            }

            // Move the new cover to the primary position
            listOf(Size.Regular, Size.Thumbnail).forEach { size ->
                val (fromPath, _) = FileManager.coverPathWith(mediaId, index, false, app, size)
                val (toPath, _) = FileManager.coverPathWith(mediaId, indexGeneration, false, app, size)

                val fromFile = File(fromPath)
                val toFile = File(toPath)

                fromFile.copyTo(toFile)
                fromFile.delete()
            }

            // Change the backup to the old current position in the list
            listOf(Size.Regular, Size.Thumbnail).forEach { size ->
                val (fromPath, _) = FileManager.coverPathWith(mediaId, indexFuture, false, app, size)
                val (toPath, _) = FileManager.coverPathWith(mediaId, index, false, app, size)

                val fromFile = File(fromPath)
                val toFile = File(toPath)

                fromFile.copyTo(toFile)
                fromFile.delete()
            }

        }
    }
}
