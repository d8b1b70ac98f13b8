/*
 * Reads, writes and deletes text files by name in the app's private files directory. It uses the
 * application context, so no caller context is needed.
 */
package org.sydevio.retrogamecollector.datasource

import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import java.io.File

class LocalStorage {
    companion object {
        fun store(content: String, fileName: String) {
            // Deletes any existing file first, so writeText always starts from a fresh file.
            remove(fileName)
            fileWithName(fileName).writeText(content)
        }

        fun retrieve(fileName: String): String? {
            val file = fileWithName(fileName)
            // Returns null only when the file does not exist; an empty file gives an empty string.
            return if (!file.exists()) null else file.readText()
        }

        fun remove(fileName: String) {
            fileWithName(fileName).delete()
        }

        /**
         * The name is appended after a slash, so a name containing slashes points into a
         * subdirectory.
         */
        private fun fileWithName(fileName: String) =
            File(CollectorApplication.appContext().filesDir.toString() + "/$fileName")
    }
}
