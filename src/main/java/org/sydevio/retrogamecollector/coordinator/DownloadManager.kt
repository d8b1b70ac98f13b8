/*
 * Tracks file downloads made through PRDownloader and can unzip a finished download into a
 * destination folder. A shared list of Downloadable entries, matched by URL, is added to and
 * cleared only inside tasks on a one-thread executor, so every PRDownloader listener hops back
 * onto that executor before touching it. setup initializes PRDownloader and must run before
 * download or downloadAndUnzip. Caller callbacks from download run on the executor thread, while
 * unzip outcomes are reported from a coroutine. Once no entry is Downloading or Unzipping, cache
 * files are marked for deletion.
 */
package org.sydevio.retrogamecollector.coordinator

import android.content.Context
import com.downloader.OnCancelListener
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.sydevio.retrogamecollector.util.UnzipUtility

object DownloadManager {

    enum class DownloadState {
        Downloading, Finished, Unzipping, Failed
    }

    data class Downloadable(
        var state: DownloadState = DownloadState.Downloading,
        var progress: Int = 0,
        val downloadId: Int,
        val url: String
    )

    private val downloads = mutableListOf<Downloadable>()

    internal val cachePath: File = CollectorApplication.appContext().cacheDir

    // Single worker thread that serializes all access to the downloads list
    private val serialExecutor: ExecutorService = Executors.newFixedThreadPool(1)

    /**
     * Copies the list into an array before scanning. It is true while any entry is Downloading or
     * Unzipping, and false for an empty list.
     */
    val isDownloading: Boolean
        get() = downloads.toTypedArray().any {
            it.state == DownloadState.Downloading || it.state == DownloadState.Unzipping
        }

    fun setup(context: Context) {
        val config = PRDownloaderConfig.newBuilder()
            .setDatabaseEnabled(true)
            .build()
        PRDownloader.initialize(context, config)
        // Cancels downloads stored from an earlier run, then drops stored records older than one
        // day.
        PRDownloader.cancelAll()
        PRDownloader.cleanUp(1)
        cleanCacheIfNeeded()
    }

    fun allDownloads(onFetch: (List<Downloadable>) -> Unit) {
        // onFetch gets the live list rather than a copy, so it should read it only inside this
        // callback.
        serialExecutor.execute { onFetch(downloads) }
    }

    fun download(
        url: String,
        fileName: String,
        destination: String,
        onDownloadCreated: (Downloadable) -> Unit,
        onSuccess: ((Downloadable) -> Unit)?,
        onFailure: (() -> Unit)?
    ) {
        serialExecutor.execute {
            // Any older entry for the same URL is removed, so a retry replaces it instead of
            // adding a duplicate.
            downloads.removeAll { it.url == url }
            val downloadId = PRDownloader.download(url, destination, fileName)
                .build()
                .setOnStartOrResumeListener { }
                .setOnPauseListener { }
                .setOnCancelListener(object : OnCancelListener {
                    override fun onCancel() {
                        serialExecutor.execute {
                            downloads.removeAll { it.url == url }
                            onFailure?.invoke()
                            cleanCacheIfNeeded()
                        }
                    }
                })
                .setOnProgressListener { progress ->
                    serialExecutor.execute {
                        val downloadable = downloads.toTypedArray().filter { it.url == url }
                        downloadable.forEach {
                            // Converts bytes to a whole percent, e.g. 512 of 2048 bytes gives 25.
                            it.progress = ((progress.currentBytes.toFloat() / progress.totalBytes.toFloat()) * 100).toInt()
                            it.state = DownloadState.Downloading
                        }
                    }
                }
                .start(object : OnDownloadListener {
                    override fun onDownloadComplete() {
                        serialExecutor.execute {
                            val downloadable = downloads.filter { it.url == url }
                            downloadable.forEach {
                                it.state = DownloadState.Finished
                                // onSuccess runs before the cache check below, so a caller can
                                // change the state first and keep its file.
                                onSuccess?.invoke(it)
                                cleanCacheIfNeeded()
                            }
                        }
                    }

                    override fun onError(error: com.downloader.Error?) {
                        serialExecutor.execute {
                            downloads.removeAll { it.url == url }
                            onFailure?.invoke()
                            cleanCacheIfNeeded()
                        }
                    }
                })
            // The entry is added in the same executor task that started the download. Listener
            // tasks are queued behind it, so they always find the entry.
            val mainDownload = Downloadable(downloadId = downloadId, url = url)
            downloads.add(mainDownload)
            onDownloadCreated(mainDownload)
        }
    }

    fun downloadAndUnzip(
        url: String,
        tempName: String,
        destination: String,
        onDownloadCreated: (Downloadable) -> Unit,
        onUnzipped: () -> Unit,
        onFailure: () -> Unit
    ) {
        // The archive is downloaded into the cache directory under tempName, which is where the
        // unzip step reads it from.
        download(
            url, tempName, cachePath.toString(), onDownloadCreated,
            { downloadable ->
                downloadable.state = DownloadState.Unzipping
                // Marking the entry Unzipping beforehand keeps isDownloading true, so the cache
                // check that follows onSuccess leaves the archive in place.
                GlobalScope.launch(Dispatchers.IO, CoroutineStart.DEFAULT) {
                    val result = async(Dispatchers.Default) {
                        try {
                            // Only an IOException counts as a failed unzip. Any other exception
                            // leaves the result unset.
                            UnzipUtility().unzip("$cachePath/$tempName", destination)
                            true
                        } catch (e: IOException) {
                            false
                        }
                    }.await()
                    if (result) {
                        downloadable.state = DownloadState.Finished
                        onUnzipped()
                        cleanCacheIfNeeded()
                    } else {
                        // Unlike a failed download, a failed unzip keeps its entry in the list.
                        downloadable.state = DownloadState.Failed
                        onFailure()
                        cleanCacheIfNeeded()
                    }
                }
            },
            onFailure
        )
    }

    private fun cleanCacheIfNeeded() {
        if (!isDownloading) {
            cachePath.listFiles().forEach {
                // deleteOnExit only marks the file; it is removed when the process exits, not now.
                it.deleteOnExit()
            }
        }
    }
}
