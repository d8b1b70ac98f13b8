/*
 * Gathers shared helpers for the app. The Utils companion writes a CSV export and hands it to the
 * coordinator, checks device size, theme and OS version, and converts between the app's yyyyMMdd
 * integer dates and localized text. The top-level functions read loosely typed fields from Klaxon
 * JSON objects, clean strings for messages, SQL and search, handle keyboard and view helpers, turn
 * views and drawables into bitmaps, and work out a game's value from its pricing model. Apart from
 * the theme and application context read by darkmodeActive, the helpers share no state.
 */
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
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.graphics.ColorUtils
import com.beust.klaxon.JsonObject
import java.text.MessageFormat
import java.util.regex.Pattern
import kotlin.math.abs
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppSettings
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.viewmodel.GamePricingViewModel

class Utils {
    companion object {
        fun export(
            collection: List<CSVGameExportHandler.GameApp>,
            activity: Activity,
            shouldIncludePricing: Boolean
        ) {
            // The CSV always goes to a fixed name in the cache dir; createNewFile leaves an
            // existing file in place. The file must be fully written before it is handed to
            // ActivityCoordinator.export with the localized title and content.
            val file = File(activity.cacheDir, "export.csv")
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

        /**
         * Works out the physical diagonal from pixels and dpi. Example: 1080x1920 at 420 dpi gives
         * 2.57 by 4.57 inches, about 5.2 inches diagonal, so the result is false.
         */
        fun isTablet(activity: Activity): Boolean {
            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            val yInches = metrics.heightPixels / metrics.ydpi
            val xInches = metrics.widthPixels / metrics.xdpi
            val diagonalInches = sqrt((xInches * xInches + yInches * yInches).toDouble())
            return diagonalInches >= 6.5
        }

        /**
         * The Dark and Light settings force the result. The System setting reads the night bits of
         * the app's uiMode, and an undefined or unknown night mode counts as light.
         */
        fun darkmodeActive(): Boolean =
            when (GlobalSessionManager.getTheme()) {
                Preferences.Theme.Dark -> true
                Preferences.Theme.Light -> false
                Preferences.Theme.System -> {
                    val uiMode = CollectorApplication.appContext().resources.configuration.uiMode
                    when (uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                        Configuration.UI_MODE_NIGHT_YES -> true
                        Configuration.UI_MODE_NIGHT_NO -> false
                        Configuration.UI_MODE_NIGHT_UNDEFINED -> false
                        else -> false
                    }
                }
            }

        /**
         * Milliseconds are truncated to whole seconds before the conversion to Double, so the
         * result never has a fractional part.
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
            // On newer SDKs the result is true only when the first three letters of os.arch,
            // uppercased, are X86. Any exception, such as substring on an arch name shorter than
            // three characters, also returns true.
            return try {
                if (Build.VERSION.SDK_INT > 25) {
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

        /**
         * Same check as isAlmostDinosaur, but the SDK threshold is 23 instead of 25.
         */
        fun isDinosaur(): Boolean {
            return try {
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
            // SDK 24 is Android 7.0.
            return Build.VERSION.SDK_INT <= 24
        }

        fun isAndroid11OrNewer(): Boolean {
            // SDK 30 is Android 11.
            return Build.VERSION.SDK_INT >= 30
        }

        fun convertDpToPixels(dp: Float, context: Context): Int {
            val resources = context.resources
            val metrics = resources.displayMetrics
            // Multiplies dp by the display density, and toInt truncates the result. Example: 10dp
            // at density 2.625 gives 26.25, then 26.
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
            // Picks one of the four localized greetings, each equally likely.
            return listOf(goodNews, hi, howdy, aloha).random()
        }

        fun formattedDateFromYYYYMMDD(
            context: Context,
            rawDate: Int,
            showYearOnlyIfDateStartsOnJanFirst: Boolean = false,
            showYearAndMonthOnlyIfDayIsFirst: Boolean = false
        ): String? {
            val strDate = rawDate.toString()
            // Only eight-digit values are treated as yyyyMMdd. Shorter values such as 0 return
            // null.
            if (strDate.length != 8) {
                return null
            }
            val year = strDate.take(4).toInt()
            val month = strDate.substring(4, 6).toInt()
            val day = strDate.substring(6, 8).toInt()

            // Example: a value ending in 0101 returns just the four-digit year when this flag is
            // set.
            if (showYearOnlyIfDateStartsOnJanFirst && month == 1 && day == 1) {
                return year.toString()
            }

            val calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, year)
            // Month needs a -1 here because it starts by 0
            calendar.set(Calendar.MONTH, month - 1)
            calendar.set(Calendar.DAY_OF_MONTH, day)
            val date = calendar.time

            // When the day is 1 and this flag is set, FORMAT_NO_MONTH_DAY drops the day and shows
            // only the month and year.
            return if (showYearAndMonthOnlyIfDayIsFirst && day == 1) {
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

        /**
         * The result is fixed; no device or setting is checked.
         */
        fun auctionsSupported(): Boolean = true

        /**
         * The result is 86400.
         */
        fun secondsInOneDay(): Int = 60 * 60 * 24
    }
}

// MessageFormat treats single quotes as escape characters, so they are doubled first
fun formatted(string: String, arguments: List<String>): String =
    MessageFormat.format(string.replace("'", "''"), *arguments.toTypedArray())

/**
 * Keeps only digit characters. Example: "$12.50" becomes "1250".
 */
fun String.numeric(): String {
    val s = StringBuilder()
    for (i in this) {
        if (i.isDigit()) s.append(i)
    }
    return s.toString()
}

/**
 * Wraps the single argument in a list, so it fills {0} and quotes are escaped the same way.
 */
fun formatted(string: String, argument: String): String = formatted(string, listOf(argument))

fun Date.yearValue(): Int = Calendar.getInstance().apply { time = this@yearValue }.get(Calendar.YEAR)

/**
 * Calendar months are zero-based, so January gives 0.
 */
fun Date.monthValue(): Int = Calendar.getInstance().apply { time = this@monthValue }.get(Calendar.MONTH)

/**
 * Unlike monthValue, the day of the month starts at 1.
 */
fun dayValue(date: Date): Int = Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_MONTH)

/**
 * The millisecond difference is truncated toward zero into whole days. Example: 47 hours gives 1,
 * and a later from than date gives a negative count.
 */
fun daysSince(from: Date, date: Date): Int {
    val between = date.time - from.time
    return TimeUnit.DAYS.convert(between, TimeUnit.MILLISECONDS).toInt()
}

/**
 * Only afterTextChanged is forwarded to the callback, with the full current text; the other two
 * callbacks do nothing.
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            afterTextChanged.invoke(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

/**
 * Making the group focusable before its children lets it take the first focus instead of a child
 * EditText, so the soft keyboard is not opened on its own.
 */
fun disableAutoKeyboardPopup(viewGroup: ViewGroup) = with(viewGroup) {
    descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
    isFocusableInTouchMode = true
}

/**
 * A missing field, a field of an unsupported type and an empty string all give null.
 */
fun JsonObject.pgStringNotEmpty(fieldName: String): String? =
        (pgString(fieldName) ?: "").ifEmpty { null }

/**
 * A missing field gives false. A Boolean is returned as is, and a string is true only for "true"
 * (in any case) or "1". Other types give false.
 */
fun pgBoolean(json: JsonObject, fieldName: String): Boolean {
    val value = json[fieldName] ?: return false
    if (value is Boolean) return value
    if (value is String) {
        val valueString = value.toLowerCase(Locale.getDefault())
        return valueString == "true" || valueString == "1"
    }
    return false
}

/**
 * Doubles single and double quotes so the text can sit inside a quoted SQLite literal or
 * identifier.
 */
fun String.sqliteEscape(): String {
    return replace("'", "''")
        .replace("\"", "\"\"")
}
fun String.pgBoolean(): Boolean {
    val valueString = this.toLowerCase(Locale.getDefault())
    // The case is ignored only for "true"; "1" is compared as is.
    return valueString == "true" || this == "1"
}
fun String.stripTags(): String {
    if (this.isEmpty()) {
        return this
    }

    // The lazy match removes each tag on its own. Example: "<b>Hi</b>" becomes "Hi" rather than
    // losing all the text between the first "<" and the last ">".
    val p = Pattern.compile("<.+?>")
    val m = p.matcher(this)
    return m.replaceAll("")
}

/**
 * Klaxon may parse a number as Int, Long or Double, so each numeric type is turned into text.
 * Other types give null.
 */
fun JsonObject.pgString(fieldName: String): String? {
    val value = this[fieldName] ?: return null
    if (value is String) return value
    if (value is Double) return value.toString()
    if (value is Long) return value.toString()
    if (value is Int) return value.toString()
    return null
}

/**
 * A Double is truncated toward zero, and a non-numeric string gives null.
 */
fun JsonObject.pgLong(fieldName: String): Long? {
    val value = this[fieldName] ?: return null
    if (value is Long) return value
    if (value is String) return value.toLongOrNull()
    if (value is Double) return value.toLong()
    if (value is Int) return value.toLong()
    return null
}

fun JsonObject.pgDouble(fieldName: String): Double? {
    val value = this[fieldName] ?: return null
    if (value is Double) return value
    if (value is String) return value.toDoubleOrNull()
    if (value is Long) return value.toDouble()
    if (value is Int) return value.toDouble()
    return null
}

/**
 * Handles Int, numeric strings and Long. Other types, Double among them, give null.
 */
fun JsonObject.pgInt(fieldName: String): Int? {
    val value = this[fieldName] ?: return null
    if (value is Int) return value
    if (value is String) return value.toIntOrNull()
    if (value is Long) return value.toInt()
    return null
}

/**
 * Matches the "1"/"0" form that pgBoolean reads back.
 */
fun Boolean.pgIntValue(): String = if (this) "1" else "0"

/**
 * A null view has no window token to hide against, so nothing is done.
 */
fun hideKeyboard(context: Context, view: View?) {
    if (view == null) {
        return
    }
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

fun showKeyboard(context: Context) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
}

/**
 * Lays the view out at its current size at the origin before drawing. Bitmap.createBitmap needs a
 * width and height above zero.
 */
fun View.snapshot(): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    layout(0, 0, width, height)
    draw(canvas)
    return bitmap
}

/**
 * Bitmap.createBitmap rejects sizes of zero or less, so these are raised to 1.
 */
private fun nonZero(value: Int) = if (value <= 0) 1 else value

/**
 * Blends 40% toward opaque black. Example: white 0xFFFFFFFF becomes about 0xFF999999.
 */
fun Int.darken() = ColorUtils.blendARGB(this, Color.BLACK, 0.4f)

/**
 * A BitmapDrawable's own bitmap is returned directly. Other drawables are drawn at their bounds,
 * or at their intrinsic size when the bounds are empty. Drawables with no intrinsic size report
 * -1, which nonZero raises to 1. setBounds changes the drawable's bounds as a side effect.
 */
fun toBitmap(drawable: Drawable): Bitmap = with(drawable) {
    if (this is BitmapDrawable) {
        return this.bitmap
    }
    val width = if (bounds.isEmpty) intrinsicWidth else bounds.width()
    val height = if (bounds.isEmpty) intrinsicHeight else bounds.height()
    val bitmap = Bitmap.createBitmap(nonZero(width), nonZero(height), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap
}

/**
 * An owned game is valued by the model's plain ownedValue. Otherwise the chosen pricing basis
 * decides which of the manual, box and sealed flags are passed in.
 */
fun calculatedValue(game: Game, collectorApp: CollectorApp): Double {
    val model = GamePricingViewModel(game, collectorApp)
    if (model.owned()) {
        return model.ownedValue()
    }
    // Magazine and Card content always uses the Game basis, so none of the three flags are set for
    // them.
    val collectionElement = if (collectorApp.settings.prefs_ContentType == CollectorAppSettings.ContentType.Magazine || collectorApp.settings.prefs_ContentType == CollectorAppSettings.ContentType.Card) Preferences.CollectionElement.Game else Preferences.wantedPricingBasis(collectorApp)
    var includeCB = 0
    var includeMA = 0
    var includeSE = 0
    when (collectionElement) {
        Preferences.CollectionElement.GameAndManual -> {
            includeMA = 1
        }
        Preferences.CollectionElement.GameManualAndBox -> {
            includeMA = 1
            includeCB = 1
        }
        Preferences.CollectionElement.GameManualAndBoxSealed -> {
            includeMA = 1
            includeCB = 1
            includeSE = 1
        }
        else -> {}
    }
    return model.ownedValue(true, 1, includeMA, includeCB, includeSE, true)
}

/**
 * With no app the query starts with a space. Example: "zelda" becomes " zelda".
 */
fun String.searchQueryAppendConsole(app: CollectorApp? = null): String {
    return "${app?.searchName() ?: ""} $this"
}

/**
 * With nested set, a child ViewGroup is replaced by its own descendants, so only leaf views are
 * collected. A null child is skipped.
 */
fun ViewGroup.childViews(nested: Boolean): List<View> {
    val views = mutableListOf<View>()
    for (index in 0..childCount) {
        getChildAt(index)?.let {
            when {
                it is ViewGroup && nested -> views.addAll(it.childViews(nested))
                else -> views.add(it)
            }
        }
    }
    return views
}

fun String.uniqueWordsOnly(): String {
    // Splits on single spaces and keeps the first occurrence of each word in order. Example: "a b
    // a" becomes "a b".
    return split(" ").distinct().joinToString(" ")
}

fun Date.hasBeenLongerThanDays(days: Int): Boolean {
    // The abs makes dates in the past and in the future count alike, measured in whole days from
    // now.
    return abs(daysSince(Date(), this)) >= days
}
