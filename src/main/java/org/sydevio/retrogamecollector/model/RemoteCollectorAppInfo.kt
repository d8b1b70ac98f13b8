/*
 * Carries one app descriptor parsed from a JSON object and turns it into a CollectorApp. fromJson
 * reads each key through the pg helpers and fills absent keys with defaults, so the constructor
 * never sees a missing value except amazonCategory. collectorApp then maps the flat fields onto a
 * new CollectorAppSettings and CollectorApp, converting text fields into enum values, an optional
 * id and a bundle list. The usual order is fromJson followed by collectorApp; no state is shared
 * between calls.
 */
package org.sydevio.retrogamecollector.model

import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.util.pgBoolean
import org.sydevio.retrogamecollector.util.pgInt
import org.sydevio.retrogamecollector.util.pgString
import java.util.Locale

/**
 * When built through fromJson, most fields come from JSON keys of the same name, but the four incr
 * values do not: they are fixed constants set there.
 */
data class RemoteCollectorAppInfo(
        val w:Int,
        val h:Int,
        val subAppA:String,
        val subAppB:String,
        val shortAppId:String,
        val searchName:String,
        val searchNamePAL:String,
        val database:String,
        val systemName:String,
        val systemNamePAL:String,
        val mediaType:String,
        val mediaTypeB:String,
        val mediaDefName:String,
        val incrManual:Double,
        val incrManualB:Double,
        val incrBoxed:Double,
        val incrBoxedB:Double,
        val dbContentVersion:Int,
        val amazonCategory:String?,
        val contentType:String,
        val releaseYear:Int,
        val brand:String,
        val noReleaseDates:Boolean,
        val hasManualByDefault:Boolean,
        val purchaseAble:Boolean,
        val flavour:String
        ) {
        /**
         * Builds a fresh CollectorApp on every call from the current field values; the empty
         * string after searchNamePAL, the trailing false and true in the settings, and the false
         * and DUMMY arguments of the app are fixed here rather than taken from any field.
         */
        fun collectorApp():CollectorApp{
                val c = CollectorApp(
                        CollectorAppSettings(
                                w,
                                h,
                                subAppA,
                                subAppB,
                                shortAppId,
                                searchName,
                                searchNamePAL,
                                "",
                                database,
                                systemName,
                                systemNamePAL,
                                mediaType,
                                mediaTypeB,
                                mediaDefName,
                                incrManual,
                                incrManualB,
                                incrBoxed,
                                incrBoxedB,
                                dbContentVersion,
                                amazonCategory,
                                when {
                                        // The comparison lowercases with the default locale, so
                                        // "Magazine" or "MAGAZINE" both match; under a locale with
                                        // special casing rules, such as Turkish, some spellings
                                        // might not.
                                        contentType.toLowerCase(Locale.getDefault()) == "magazine" -> {
                                                CollectorAppSettings.ContentType.Magazine
                                        }
                                        // "card" is checked only after "magazine"; the two cannot
                                        // both match, so the order does not change the result.
                                        contentType.toLowerCase(Locale.getDefault()) == "card" -> {
                                                CollectorAppSettings.ContentType.Card
                                        }
                                        else -> {
                                                // Any other text, including the empty string that
                                                // fromJson stores when contentType is absent, falls
                                                // through to Game.
                                                CollectorAppSettings.ContentType.Game
                                        }
                                },
                                releaseYear,
                                brand,
                                noReleaseDates,
                                hasManualByDefault,
                                false,
                                true
                        ),
                        false,
                        if (purchaseAble) {
                                // The shortAppId is passed only when purchaseAble is true; it can
                                // still be an empty string if the JSON lacked that key.
                                shortAppId
                        } else {
                                null
                        },
                        CollectorAppType.DUMMY,
                bundleTypes = mutableListOf<BundleType>().apply {
                        // Full is always added first, so the list is never empty; for example
                        // flavour "blue" gives [Full, Blue], while "" gives [Full].
                        add(BundleType.Full)
                        // The flavour match is exact and case-sensitive, so "Red" adds no second
                        // bundle.
                        if (flavour == "red") {
                                add(BundleType.Red)
                        } else if (flavour == "blue") {
                                add(BundleType.Blue)
                        }
                }
                )
                return c
        }
        companion object {
                /**
                 * Absent numbers become 0 and absent strings become "", except the PAL names,
                 * which fall back to the base name first. For example {"searchName":"Foo"} yields
                 * searchNamePAL "Foo", and an object with neither key yields "".
                 */
                fun fromJson(jsonObject:JsonObject):RemoteCollectorAppInfo{
                        // The four increment values 0.4, 1.0, 2.0 and 3.0 are passed as literals,
                        // so JSON keys for them are ignored.
                        return RemoteCollectorAppInfo(
                                jsonObject.pgInt("w") ?: 0,
                                jsonObject.pgInt("h") ?: 0,
                                jsonObject.pgString("subAppA") ?: "",
                                jsonObject.pgString("subAppB") ?: "",
                                jsonObject.pgString("shortAppId") ?: "",
                                jsonObject.pgString("searchName") ?: "",
                                jsonObject.pgString("searchNamePAL") ?: jsonObject.pgString("searchName") ?: "",
                                jsonObject.pgString("database") ?: "",
                                jsonObject.pgString("systemName") ?: "",
                                jsonObject.pgString("systemNamePAL") ?: jsonObject.pgString("systemName") ?: "",
                                jsonObject.pgString("mediaType") ?: "",
                                jsonObject.pgString("mediaTypeB") ?: "",
                                jsonObject.pgString("mediaDefName") ?: "",
                                0.4,
                                1.0,
                                2.0,
                                3.0,
                                jsonObject.pgInt("dbContentVersion") ?: 0,
                                jsonObject.pgString("amazonCategory"),
                                jsonObject.pgString("contentType") ?: "",
                                jsonObject.pgInt("releaseYear") ?: 0,
                                jsonObject.pgString("brand") ?: "",
                                pgBoolean(jsonObject,"noReleaseDates"),
                                pgBoolean(jsonObject,"hasManualByDefault"),
                                pgBoolean(jsonObject,"purchaseAble"),
                                jsonObject.pgString("flavour") ?: ""
                        )
                }
        }
}
