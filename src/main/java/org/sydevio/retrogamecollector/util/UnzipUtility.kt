/*
 * Extracts a ZIP archive into a folder, reading entries in archive order from one stream. Each
 * entry's target path is resolved against the destination and checked before anything is written.
 * Folders are created as needed, and file entries are streamed straight from the archive into
 * their target files.
 */
package org.sydevio.retrogamecollector.util

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.ZipInputStream

class UnzipUtility {
    /**
     * Extracts every entry of the archive into destDirectory, keeping the folders inside it and
     * overwriting files of the same name. Throws IOException when the archive can't be read.
     */
    fun unzip(zipFilePath: String, destDirectory: String) {
        val destination = File(destDirectory)
        // Creates the destination and any missing parents; an existing folder is left as it is.
        destination.mkdirs()
        ZipInputStream(FileInputStream(zipFilePath)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val file = File(destination, entry.name)
                // Paths are compared after canonical resolution, so an entry such as "../x" or one
                // that ends up outside destDirectory stops the whole extraction; files written
                // before it stay.
                if (!file.canonicalFile.toPath().startsWith(destination.canonicalFile.toPath())) {
                    throw IOException("Invalid archive entry: ${entry.name}")
                }
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // Entries can arrive without their folder entry, so the parent folder is
                    // created before writing.
                    file.parentFile?.mkdirs()
                    // copyTo reads only up to the end of the current entry, so each file gets
                    // exactly its own bytes.
                    file.outputStream().use { zip.copyTo(it) }
                }
                // Closing the entry is required before the next nextEntry call; the loop ends when
                // nextEntry returns null.
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
    }
}
