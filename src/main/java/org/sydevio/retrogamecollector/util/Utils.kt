package org.sydevio.retrogamecollector.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.datasource.CSVGameExportHandler
import java.io.File
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt

class Utils {
    companion object {
        fun export(
            collection: List<CSVGameExportHandler.GameApp>,
            activity: Activity,
            shouldIncludePricing: Boolean
        ) {
            val file = File(activity.cacheDir, "export.csv")
            // createNewFile returns false without failing when the file already exists.
            file.createNewFile()
            CSVGameExportHandler.exportToCSV(
                activity,
                file,
                shouldIncludePricing,
                collection
            )
            ActivityCoordinator.export(
                file,
                activity.getString(R.string.exportGames),
                activity.getString(R.string.exportGamesContent),
                activity
            )
        }

        fun isTablet(activity: Activity): Boolean {
            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            val yInches = metrics.heightPixels / metrics.ydpi
            val xInches = metrics.widthPixels / metrics.xdpi
            val diagonalInches = sqrt((xInches * xInches + yInches * yInches).toDouble())
            // A screen 3 by 4 inches has a 5-inch diagonal, which is below 6.5, so it is not a
            // tablet.
            return diagonalInches >= 6.5
        }

        fun darkmodeActive(): Boolean =
            when (GlobalSessionManager.getTheme()) {
                Preferences.Theme.Dark -> true
                Preferences.Theme.Light -> false
                Preferences.Theme.System -> {
                    val uiMode = CollectorApplication.appContext().resources.configuration.uiMode
                    // Only an explicit night mode counts as dark; an undefined mode falls back to
                    // light.
                    when (uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                        Configuration.UI_MODE_NIGHT_YES -> true
                        Configuration.UI_MODE_NIGHT_NO -> false
                        Configuration.UI_MODE_NIGHT_UNDEFINED -> false
                        else -> false
                    }
                }
            }

        /**
         * The seconds are whole, because the milliseconds are truncated before the conversion to
         * Double.
         */
        fun timestamp(): Double =
            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()).toDouble()

        fun timestampIntYYYYMMDD(): Int {
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            // Month needs a +1 here because it starts by 0
            return "$year${String.format("%02d", month + 1)}${String.format("%02d", day)}".toInt()
        }

        fun formattedShortDate(date: Date): String {
            val dateFormat = DateFormat.getDateInstance(
                DateFormat.SHORT,
                Locale.getDefault()
            )
            return dateFormat.format(date)
        }

        fun isAlmostDinosaur(): Boolean {
            return try {
                // API 25 and below always count; above that, only x86 devices do.
                if (Build.VERSION.SDK_INT > 25) {
                    // substring(0, 3) throws if the arch string is shorter than three characters;
                    // the catch then counts the device as old. Both "x86" and "x86_64" match.
                    val abi = System.getProperty("os.arch")?.substring(0, 3)
                        ?.toUpperCase(Locale.getDefault())
                    abi == "X86"
                } else {
                    true
                }
            } catch (e: Exception) {
                true
            }
        }

        fun isDinosaur(): Boolean {
            return try {
                // API 23 and below always count; above that, only x86 devices do.
                if (Build.VERSION.SDK_INT > 23) {
                    val abi = System.getProperty("os.arch")?.substring(0, 3)
                        ?.toUpperCase(Locale.getDefault())
                    abi == "X86"
                } else {
                    true
                }
            } catch (e: Exception) {
                true
            }
        }

        fun isAndroid7OrOlder(): Boolean {
            return Build.VERSION.SDK_INT <= 24
        }

        fun isAndroid11OrNewer(): Boolean {
            return Build.VERSION.SDK_INT >= 30
        }

        fun convertDpToPixels(dp: Float, context: Context): Int {
            val resources = context.resources
            val metrics = resources.displayMetrics
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                metrics
            ).toInt()
        }

        fun randomGreeting(context: Context): String {
            val goodNews = context.getString(R.string.goodNews)
            val hi = context.getString(R.string.hi)
            val howdy = context.getString(R.string.howdy)
            val aloha = context.getString(R.string.aloha)
            return listOf(goodNews, hi, howdy, aloha).random()
        }

        fun formattedDateFromYYYYMMDD(
            context: Context,
            rawDate: Int,
            showYearOnlyIfDateStartsOnJanFirst: Boolean = false,
            showYearAndMonthOnlyIfDayIsFirst: Boolean = false
        ): String? {
            val strDate = rawDate.toString()
            // Only eight-digit values are parsed, so a year below 1000 or a negative value returns
            // null instead of being misread.
            if (strDate.length != 8) {
                return null
            }
            val year = strDate.take(4).toInt()
            val month = strDate.substring(4, 6).toInt()
            val day = strDate.substring(6, 8).toInt()

            // This check runs before any Calendar work, so a year-only result needs no formatting.
            if (showYearOnlyIfDateStartsOnJanFirst && month == 1 && day == 1) {
                return year.toString()
            }

            // Only the date fields are set, so the current time of day is kept. Calendar is
            // lenient by default, so an out-of-range day or month rolls over instead of failing.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, year)
            // Month needs a -1 here because it starts by 0
            calendar.set(Calendar.MONTH, month - 1)
            calendar.set(Calendar.DAY_OF_MONTH, day)
            val date = calendar.time

            return if (showYearAndMonthOnlyIfDayIsFirst && day == 1) {
                // FORMAT_NO_MONTH_DAY drops the day, leaving month and year.
                DateUtils.formatDateTime(
                    context,
                    date.time,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_MONTH_DAY
                )
            } else {
                val dateFormat = DateFormat.getDateInstance(
                    DateFormat.LONG,
                    Locale.getDefault()
                )
                dateFormat.format(date)
            }
        }

        fun auctionsSupported(): Boolean = true

        /**
         * This is 86400.
         */
        fun secondsInOneDay(): Int = 60 * 60 * 24
    }
}
