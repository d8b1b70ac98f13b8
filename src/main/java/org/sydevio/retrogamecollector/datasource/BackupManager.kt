package org.sydevio.retrogamecollector.datasource

import android.app.Activity
import android.content.Context

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import org.sydevio.retrogamecollector.coordinator.LoginCoordinator
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.UnzipUtility
import org.sydevio.retrogamecollector.util.ZipUtility

class BackupManager {
    companion object {
        private data class CustomCoverPath(val appIdentifier: String, val path: String)

        private val customCoverRegex = Regex("_[0-9]*?.jpg|_[0-9]*?_small@2x.jpg")
        /**
         * Greedy, so it captures everything up to the last hyphen in the name. For example,
         * "nes-cover_3.jpg" matches "nes-".
         */
        private val customCoverConsoleIdentifierRegex = Regex("^(.*)-")
        private const val referenceDatabasePrefix = "REF_"
        private const val databaseSuffix = "db.sqlite"
        private const val exportName = "backup.rgc"
        private const val diagnosticExportName = "diagnostic.dat"

        fun backup(
            context: Activity,
            allApps: List<CollectorApp>,
            diagnosticExport: Boolean = false,
        ) {
            val finalLocation =
                if (diagnosticExport) diagnosticExportName else exportName

            // Keeps only user databases: names starting with the reference prefix are dropped, and
            // only names ending in "db.sqlite" remain.
            val databases = context.databaseList()
                .filter { it.startsWith(referenceDatabasePrefix).not() }
                .filter { it.endsWith(databaseSuffix) }

            val validPathsToZip = databases.map { context.getDatabasePath(it).path }.toMutableList()

            // append the covers to the backup
            if (diagnosticExport.not()) {
                // Diagnostic exports carry databases only.
                val customCoversInCache = saveCustomCoversToCache(context, allApps)
                validPathsToZip.addAll(customCoversInCache)
            }

            val cacheFile = File(context.cacheDir, finalLocation)
            // The zip is written to the cache file. The first callback hands it to the export flow
            // under the chosen name; the second shows an error dialog.
            ZipUtility.zip(
                validPathsToZip,
                cacheFile.path,
                { ActivityCoordinator.export(cacheFile, finalLocation, "", context) },
                {
                    PGDialog.ok(
                        context,
                        context.getString(R.string.oops),
                        "There was an issue backing up your data.",
                    ).show()
                }
            )
        }

        /**
         * Walks the whole cache directory, so any file already there that ends in the database
         * suffix or matches the cover pattern is also processed, not only what this zip contained.
         */
        fun restore(context: Context, zipPath: String, allApps: List<CollectorApp>) {
            UnzipUtility().unzip(zipPath, context.cacheDir.path)
            val userFilesDirectoryPath = CollectorApplication.appContext().filesDir.toString()

            context.cacheDir.walk().forEach {
                when {
                    // The database is copied over the same-named database in the app's database
                    // location. The extracted copy is then marked for deletion at exit.
                    it.name.endsWith(databaseSuffix) -> {
                        // it's a database
                        copyDataBase(it.path, it.name, context)
                        it.deleteOnExit()
                    }
                    customCoverRegex.containsMatchIn(it.name) -> {
                        // it's an image
                        val identifierMatch = customCoverConsoleIdentifierRegex.find(it.name)

                        if (identifierMatch != null) {
                            // the matched prefix ends with "-", which is not part of the identifier
                            val identifier = identifierMatch.value.dropLast(1)

                            // If the identifier belongs to a known app whose cover folder is
                            // missing, covers are flagged for redownload. The image is still
                            // copied below whether or not any app matched.
                            allApps.filter { it.identifier == identifier }.firstOrNull()?.let { app ->
                                // app exists in this iteration
                                // check if the path for the app exists and if doesn't set to redownload
                                val appCoverPath = resourceDirectory(app)
                                if (File(appCoverPath).exists().not()) {
                                    // app cover folder doesn't exist
                                    // so we will force
                                    Preferences.setRedownloadCovers(true, app)
                                }
                            }

                            val destinationDirectoryPath =
                                userFilesDirectoryPath + "/" + identifier

                            // write out the file to the correct location

                            val destinationFile =
                                File(destinationDirectoryPath, it.name.substring(identifierMatch.value.length))

                            // The copy happens only when the resolved destination lies under the
                            // files directory. Otherwise the image is skipped and just deleted at
                            // exit.
                            if (isInsideDirectory(File(userFilesDirectoryPath), destinationFile)) {
                                destinationFile.mkdirs()

                                it.copyTo(destinationFile, true)
                            }
                        }

                        it.deleteOnExit()
                    }
                    else -> {

                    }
                }
            }

            LoginCoordinator.logout(null)

        }

        /**
         * Compares canonical paths, so ".." segments and symbolic links are resolved first.
         * Appending the separator stops a sibling such as "/data/files2" from passing as
         * "/data/files", and the base directory itself returns false.
         */
        private fun isInsideDirectory(baseDirectory: File, file: File): Boolean {
            val basePath = baseDirectory.canonicalPath
            val filePath = file.canonicalPath
            return filePath.startsWith(basePath + File.separator)
        }

        private fun saveCustomCoversToCache(context: Context, allApps: List<CollectorApp>): List<String> {
            val customCovers: MutableList<CustomCoverPath> = mutableListOf()

            // get the custom covers and get the paths
            allApps.forEach { app ->
                val resourcePath = resourceDirectory(app)

                // listFiles returns null when the folder does not exist, so apps without a cover
                // folder add nothing.
                File(resourcePath).listFiles()?.filter {
                    it.name.contains(customCoverRegex)
                }?.forEach {
                    customCovers.add(CustomCoverPath(app.identifier, it.absolutePath))
                }
            }

            return customCovers.map {
                // create a cache file for each
                val fileToCopy = File(it.path)
                // Overwrites any earlier cache copy with the same name; the copy is deleted when
                // the JVM exits.
                val cacheFile = File(context.cacheDir, it.appIdentifier + "-" + fileToCopy.name)
                // copy the file into the cache folder
                fileToCopy.copyTo(cacheFile, true)

                cacheFile.deleteOnExit()

                cacheFile.path
            }
        }

        /**
         * Streams the file in 1024-byte chunks. read returns -1 at the end of input, which ends
         * the loop. FileOutputStream replaces any existing content at the destination.
         */
        private fun copyDataBase(filePath: String, databaseName: String, context: Context) {
            val myInput: InputStream = FileInputStream(File(filePath))

            // Create the database if it does not exist; overwrites the old database
            val outFileName = context.getDatabasePath(databaseName).path
            val myOutput: OutputStream = FileOutputStream(outFileName)

            // Copy the database into the destination
            val buffer = ByteArray(1024)
            var length: Int
            while (myInput.read(buffer).also { length = it } > 0) {
                myOutput.write(buffer, 0, length)
            }

            myOutput.flush()
            myOutput.close()
            myInput.close()
        }
    }
}
