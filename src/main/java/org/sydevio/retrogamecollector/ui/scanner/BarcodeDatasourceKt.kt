/*
 * Queries the downloaded barcode database for a matched media id or a stored title. Both searches
 * wrap the scanned code in wildcards, so a scan of 123 also matches a stored 0123, and only the
 * first row is used.
 */
package org.sydevio.retrogamecollector.ui.scanner

import android.util.Base64
import org.sydevio.retrogamecollector.util.safeRawQuery

fun SimpleDBHandler.barscannerMediaId(barcode: String, appIdentifier: String): Int? {
    val sqlQuery = "SELECT mediaid FROM MATCHED where" +
            " barcode LIKE ?" +
            " AND APP LIKE ?"
    val cursor = this.db?.safeRawQuery(sqlQuery, arrayOf("%" + barcode + "%", appIdentifier))
    cursor?.let { nonNullCursor ->
        try {
            if (nonNullCursor.moveToFirst()) {
                return nonNullCursor.getInt(0)
            }
        } finally {
            // The cursor is closed in finally, including when the first row's value is returned.
            nonNullCursor.close()
        }
    }
    return null
}

fun SimpleDBHandler.barscannerText(barcode: String): String? {
    val sqlQuery = "SELECT title FROM BARCODES where" +
            " upc LIKE ?"
    val cursor = this.db?.safeRawQuery(sqlQuery, arrayOf("%" + barcode + "%"))
    cursor?.let { nonNullCursor ->
        try {
            if (nonNullCursor.moveToFirst()) {
                // Titles are stored Base64 encoded in URL-safe form without padding or line wraps,
                // and are decoded with the platform default charset and trimmed.
                return String(Base64.decode(nonNullCursor.getString(0), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)).trim()
            }
        } finally {
            nonNullCursor.close()
        }
    }
    return null
}
