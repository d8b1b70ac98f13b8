/*
 * Packs a list of files into one flat ZIP archive and reports the outcome through exactly one of
 * two callbacks. Every file goes in under its bare name, so folder structure is lost.
 */
package org.sydevio.retrogamecollector.util

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipUtility {
    companion object {
        /**
         * Writes the files at paths into one archive at zipFilePath, each under its bare file name,
         * then calls onSuccess; a file that can't be read or written calls onFailure instead.
         */
        fun zip(paths: List<String>, zipFilePath: String, onSuccess: () -> Unit, onFailure: () -> Unit) {
            try {
                // use closes the stream, which writes the archive's central directory, before
                // onSuccess can run.
                ZipOutputStream(FileOutputStream(zipFilePath)).use { zip ->
                    paths.forEach { path ->
                        val file = File(path)
                        // Two paths with the same file name give a duplicate entry name, which
                        // makes putNextEntry throw ZipException, an IOException, so onFailure
                        // runs.
                        zip.putNextEntry(ZipEntry(file.name))
                        file.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
                }
            } catch (e: IOException) {
                // Only IOException is turned into onFailure; other exceptions leave this method
                // uncaught.
                onFailure()
                return
            }
            // onSuccess is outside the try, so an exception thrown by onSuccess itself is never
            // reported as onFailure.
            onSuccess()
        }
    }
}
