// Stand-in for PRDownloader's listeners and values (com.downloader): OnStartOrResumeListener, OnPauseListener, OnCancelListener, OnProgressListener, OnDownloadListener, Progress, Error.
package com.downloader

fun interface OnStartOrResumeListener { fun onStartOrResume() }

fun interface OnPauseListener { fun onPause() }

fun interface OnCancelListener { fun onCancel() }

fun interface OnProgressListener { fun onProgress(progress: Progress) }

interface OnDownloadListener {
    fun onDownloadComplete()
    fun onError(error: Error?)
}

/** totalBytes is -1 when the server gives no length. */
class Progress(val currentBytes: Long, val totalBytes: Long)

class Error
