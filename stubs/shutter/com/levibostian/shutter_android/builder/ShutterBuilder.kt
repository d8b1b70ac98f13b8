// Stand-in for shutter_android's builder (com.levibostian.shutter_android.builder): camera and gallery are the device, so a plain stand-in picture is saved and handed back.
package com.levibostian.shutter_android.builder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import com.levibostian.shutter_android.vo.ShutterResult
import java.io.File
import java.io.IOException

class ShutterBuilder(private val context: Context) {
    private var source = "camera"

    fun takePhoto() = apply { source = "camera" }

    fun getPhotoFromGallery() = apply { source = "gallery" }

    /** Pictures are always saved in filesDir, the storage the app asks for. */
    fun usePrivateAppInternalStorage() = this

    /** Saves a 640x480 JPEG from the stand-in device and reports it on the main thread. */
    fun snap(callback: ShutterResultCallback): ShutterResultListener {
        val main = Handler(Looper.getMainLooper())
        val dir = context.filesDir
        val file = File(dir, "${source}_${System.currentTimeMillis()}.jpg")
        try {
            val picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
            Canvas(picture).apply {
                drawColor(Color.rgb(52, 73, 94))
                drawCircle(320f, 240f, 120f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(236, 240, 241) })
            }
            dir.mkdirs()
            file.outputStream().use { out ->
                if (!picture.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw IOException("JPEG encoding failed")
            }
            main.post { callback.onComplete(ShutterResult(file.absolutePath)) }
        } catch (e: IOException) {
            main.post { callback.onError("The picture could not be saved.", e) }
        }
        return ShutterResultListener()
    }
}
