package org.sydevio.retrogamecollector.datasource

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import me.echodev.resizer.Resizer
import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.model.hasGame
import org.sydevio.retrogamecollector.util.DispatchGroup

/**
 * Provides access to the covers of a game
 */
class CoversDatasource (private val game: Game, val app: CollectorApp) {

    /**
     * Returns the cover without downloading missing covers, waiting for the result
     * @param index The index of the cover to retrieve
     * @param size The size of the cover; if a regular cover isn't found, the thumbnail is tried
     */
    fun coverNoDownloadAt(index: Int, size: FileManager.Size, fallbackToThumbNail: Boolean = true): Drawable?
    {
        val group = DispatchGroup()

        var image : Drawable? = null

        group.enter()

        this.coverAt(index, size, false) { cover ->

            image = cover

            // If the regular cover wasn't found, try again with the thumbnail size
            if(cover == null && size == FileManager.Size.Regular && fallbackToThumbNail) {

                // Entered before the nested lookup so that the outer leave below cannot release
                // the wait while the thumbnail lookup is still pending.
                group.enter()
                this.coverAt(index, FileManager.Size.Thumbnail, false) { cover ->
                    image = cover
                    group.leave()
                }
            }

            group.leave()
        }

        group.waitUntilFinished()

        return image
    }

    /**
     * Retrieves the cover at the given index, optionally downloading it when missing
     * @param index The index of the cover to retrieve
     * @param downloadMissing If true, the cover is downloaded when it isn't stored locally
     * @param onReady Called with the cover, or null if it could not be found
     */
    fun coverAt(index: Int, size: FileManager.Size, downloadMissing: Boolean = false, onReady: (Drawable?) -> Unit) {

        val customCoverCount = customCoversCount()

        // Custom covers occupy indices 0 to count-1, and regional covers follow. With 2 custom
        // covers, indices 0 and 1 are custom, 2 is the first regional slot and 3 the second.
        if(index <= customCoverCount - 1) {
            return onReady(coverWith(
                app, game, index, false, size, SessionManager.imageCache()
            ))
        }

        // If there isn't a custom platform and it isn't cached then download it
        if(downloadMissing && app.customConsoleType == null && !coverExists(app, game, null, FileManager.Size.Regular))
        {
            // A download happens only when no custom console type is set and no regular default
            // cover is stored. The regional cover is resolved after the download completes.
            ContentUpdateHandler.downloadCover(game, app, includeThumbnail = true) {
                onReady(this.regionalisedCover(index, size, customCoverCount))
            }
        }
        else
        {
            onReady(this.regionalisedCover(index, size, customCoverCount))
        }
    }

    
    internal fun regionalisedCover(index: Int, size: FileManager.Size, customCoversCountCache: Int): Drawable? {
        
        // True when PAL covers are preferred or the game has a PAL quantity. The two slots then
        // swap which region comes first.
        val useSecondaryRegion = Preferences.palBeforeNtscCovers() || hasGame(game.quantities, GameRegion.PAL)
        
        if(index == customCoversCountCache) {
            
            // If containing PAL and NTSC versions, the default is NTSC, unless PAL was selected as priority
            if(useSecondaryRegion) {

                secondaryRegionCover(size)?.let {
                    return it
                }
            }
            return coverWith(app, game, null, false, size, SessionManager.imageCache())
        }
        else if(index == customCoversCountCache + 1)
        {
            if(!useSecondaryRegion) {

                secondaryRegionCover(size)?.let {
                    return it
                }
            }
            return coverWith(app, game, null, false, size, SessionManager.imageCache())
        }

        // Any index past the two regional slots yields null.
        return null
    }

    fun coversCount(): Int {
        var count = customCoversCount()

        // Counts the default regional cover. For a custom game that has custom covers, this slot
        // is taken back out. For example, a custom game with 2 custom covers gives 2, or 3 with a
        // secondary-region cover.
        count ++

        // Only when there is at least one custom cover
        if (count > 1 && game.isCustom) {
            count --
        }

        if(secondaryRegionCover(FileManager.Size.Regular) != null) {
            count ++
        }

        return count
    }


    fun hasCustomCover(): Boolean {
        return customCoversCount() > 0
    }

    fun addCustomCover(path: String) {

        /* Image orientation */
        val exif = ExifInterface(path)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        // Mirrored orientations fall through to 0, so only pure rotations are corrected.
        val rotationAngle = when(orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }

        /* Bitmap Resizing and rotating */
        var cover: Bitmap
        var thumbnail: Bitmap

        try {
            cover = Resizer(CollectorApplication.appContext())
                    .setTargetLength(640)
                    .setSourceImage(File(path))
                    .getResizedBitmap()
        }
        catch (ex: IOException) {
            // On a read failure nothing is written and the source file is kept.
            return
        }

        try {
            thumbnail = Resizer(CollectorApplication.appContext())
                    .setTargetLength(110)
                    .setSourceImage(File(path))
                    .getResizedBitmap()
        }
        catch (ex: IOException) {
            return
        }

        if(rotationAngle > 0) {

            // Rotate all bitmaps
            val matrix = Matrix()
            matrix.postRotate(rotationAngle)

            cover = Bitmap.createBitmap(cover, 0, 0, cover.width, cover.height, matrix, true)
            thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.width, thumbnail.height, matrix, true)
        }

        /* Write to disk */
        File(path).delete()

        // The new cover takes the next free index, and both sizes share it.
        val customCoversCount = customCoversCount()

        addCustomCover(app, cover, game, customCoversCount, FileManager.Size.Regular)
        addCustomCover(app, thumbnail, game, customCoversCount, FileManager.Size.Thumbnail)
    }

    fun deleteCustomCover(index: Int) {
        deleteCustomCover(app, game, index)
    }

    fun setPrimaryCustomCover(index: Int) {
        makePrimaryCover(app, game, index)
    }

    private fun secondaryRegionCover(size: FileManager.Size = FileManager.Size.Regular): Drawable? {
        return coverWith(app, game, null, true, size, SessionManager.imageCache())
    }

    private fun customCoversCount(): Int {
        var count = 0

        // Counts consecutive indices from 0 and stops at the first missing one, so a cover after a
        // gap is never counted.
        while(true) {
            if(coverExists(app, game, count)) {
                count++
            }
            else {
                return count
            }
        }
    }

    fun isCustomCoverAt(index: Int): Boolean {
        return index <= customCoversCount() - 1
    }

    fun removeCustomCovers() {

        var currentIndex = 0

        // Stops at the first index with no cover.
        while (coverExists(app, game, currentIndex)) {
            deleteCustomCover(app, game, currentIndex)
            currentIndex++
        }
    }
}
