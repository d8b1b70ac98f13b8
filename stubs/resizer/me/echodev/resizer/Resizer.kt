// Stand-in for resizer (me.echodev.resizer.Resizer): scales the source image so its longer side is the target length.
package me.echodev.resizer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

class Resizer(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var targetLength = 1080
    private var sourceImage: File? = null

    fun setTargetLength(targetLength: Int) = apply { this.targetLength = targetLength }

    fun setSourceImage(sourceImage: File) = apply { this.sourceImage = sourceImage }

    @Throws(IOException::class)
    fun getResizedBitmap(): Bitmap {
        val file = sourceImage?.takeIf { it.canRead() } ?: throw IOException("Cannot read image $sourceImage")
        val source = BitmapFactory.decodeFile(file.absolutePath) ?: throw IOException("Cannot decode image $file")
        val scale = targetLength.toFloat() / max(source.width, source.height)
        return Bitmap.createScaledBitmap(
            source,
            max(1, (source.width * scale).roundToInt()),
            max(1, (source.height * scale).roundToInt()),
            true
        )
    }
}
