// Stand-in for PRDownloader (com.downloader): hands each download to OkHttp, writes the file, and calls the listeners on the main thread.
package com.downloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Nothing is kept between runs, so there is nothing to configure. */
class PRDownloaderConfig private constructor() {
    class Builder {
        fun setDatabaseEnabled(enabled: Boolean) = this
        fun build() = PRDownloaderConfig()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

object PRDownloader {
    internal val client = OkHttpClient.Builder().addInterceptor(org.sydevio.retrogamecollector.standin.StandInAddress).build()
    internal val main = Handler(Looper.getMainLooper())
    internal val running = ConcurrentHashMap<Int, DownloadRequest>()
    internal val ids = AtomicInteger()
    fun initialize(context: Context, config: PRDownloaderConfig) {}

    fun download(url: String, dirPath: String, fileName: String) = DownloadRequestBuilder(url, dirPath, fileName)

    fun cancelAll() {
        running.values.forEach { it.cancel() }
    }

    /**
     * Part files are deleted as soon as a download fails or is cancelled, and nothing is kept
     * between runs, so no leftovers older than [days] exist to remove.
     */
    fun cleanUp(days: Int) {}
}

class DownloadRequestBuilder(private val url: String, private val dirPath: String, private val fileName: String) {
    fun build() = DownloadRequest(url, File(dirPath, fileName))
}

class DownloadRequest(private val url: String, private val file: File) {
    private var onStart: OnStartOrResumeListener? = null
    private var onCancel: OnCancelListener? = null
    private var onProgress: OnProgressListener? = null
    private var call: Call? = null

    fun setOnStartOrResumeListener(listener: OnStartOrResumeListener) = apply { onStart = listener }
    /** Downloads are never paused. */
    fun setOnPauseListener(listener: OnPauseListener) = this
    fun setOnCancelListener(listener: OnCancelListener) = apply { onCancel = listener }
    fun setOnProgressListener(listener: OnProgressListener) = apply { onProgress = listener }

    internal fun cancel() {
        call?.cancel()
    }

    /** Starts the download and returns its id. */
    fun start(listener: OnDownloadListener): Int {
        val id = PRDownloader.ids.incrementAndGet()
        val part = File(file.path + ".temp")
        PRDownloader.running[id] = this
        PRDownloader.main.post { onStart?.onStartOrResume() }
        fun finish(call: Call, error: Error?) {
            PRDownloader.running.remove(id)
            if (error != null) part.delete()
            PRDownloader.main.post {
                when {
                    error == null -> listener.onDownloadComplete()
                    call.isCanceled() -> onCancel?.onCancel()
                    else -> listener.onError(error)
                }
            }
        }
        val newCall = PRDownloader.client.newCall(Request.Builder().url(url).build())
        call = newCall
        newCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = finish(call, Error())

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!response.isSuccessful) return finish(call, Error())
                    try {
                        save(response, part)
                        file.delete()
                        if (!part.renameTo(file)) throw IOException("Cannot move the download to $file")
                        finish(call, null)
                    } catch (e: IOException) {
                        finish(call, Error())
                    }
                }
            }
        })
        return id
    }

    /** Writes the body to part, reporting progress about every 64 KB and at the end. */
    private fun save(response: Response, part: File) {
        val body = response.body ?: throw IOException("Empty response")
        val total = body.contentLength()
        var done = 0L
        var reported = 0L
        part.parentFile?.mkdirs()
        body.byteStream().use { input ->
            part.outputStream().use { output ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    done += n
                    if (done - reported >= 64 * 1024 || done == total) {
                        reported = done
                        val progress = Progress(done, total)
                        PRDownloader.main.post { onProgress?.onProgress(progress) }
                    }
                }
            }
        }
    }
}
