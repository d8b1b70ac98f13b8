package org.sydevio.retrogamecollector.util

import android.content.Context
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
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import kotlin.math.abs

import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppSettings
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.viewmodel.GamePricingViewModel

// MessageFormat treats single quotes as escape characters, so they are doubled first
fun String.formatted(arguments: List<String>): String =
    MessageFormat.format(this.replace("'", "''"), *arguments.toTypedArray())

fun String.numeric(): String {
    val s = StringBuilder()
    for (i in this) {
        if (i.isDigit()) s.append(i)
    }
    return s.toString()
}

fun String.formatted(argument: String): String = formatted(listOf(argument))

fun Date.yearValue(): Int = Calendar.getInstance().apply { time = this@yearValue }.get(Calendar.YEAR)

fun Date.monthValue(): Int = Calendar.getInstance().apply { time = this@monthValue }.get(Calendar.MONTH)

fun Date.dayValue(): Int = Calendar.getInstance().apply { time = this@dayValue }.get(Calendar.DAY_OF_MONTH)

fun Date.daysSince(date: Date): Int {
    val between = date.time - time
    return TimeUnit.DAYS.convert(between, TimeUnit.MILLISECONDS).toInt()
}

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            afterTextChanged.invoke(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

fun ViewGroup.disableAutoKeyboardPopup() {
    descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
    isFocusableInTouchMode = true
}

fun JsonObject.pgStringNotEmpty(fieldName: String): String? =
        (pgString(fieldName) ?: "").ifEmpty { null }

fun JsonObject.pgBoolean(fieldName: String): Boolean {
    val value = this[fieldName] ?: return false
    if (value is Boolean) return value
    if (value is String) {
        val valueString = value.toLowerCase(Locale.getDefault())
        return valueString == "true" || valueString == "1"
    }
    return false
}

fun String.sqliteEscape(): String {
    return replace("'", "''")
        .replace("\"", "\"\"")
}
fun String.pgBoolean(): Boolean {
    val valueString = this.toLowerCase(Locale.getDefault())
    return valueString == "true" || this == "1"
}
fun String.stripTags(): String {
    if (this.isEmpty()) {
        return this
    }

    val p = Pattern.compile("<.+?>")
    val m = p.matcher(this)
    return m.replaceAll("")
}

fun JsonObject.pgString(fieldName: String): String? {
    val value = this[fieldName] ?: return null
    if (value is String) return value
    if (value is Double) return value.toString()
    if (value is Long) return value.toString()
    if (value is Int) return value.toString()
    return null
}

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

fun JsonObject.pgInt(fieldName: String): Int? {
    val value = this[fieldName] ?: return null
    if (value is Int) return value
    if (value is String) return value.toIntOrNull()
    if (value is Long) return value.toInt()
    return null
}

fun Boolean.pgIntValue(): String = if (this) "1" else "0"

fun Context.hideKeyboard(view: View?) {
    if (view == null) {
        return
    }
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Context.showKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
}

fun View.snapshot(): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    layout(0, 0, width, height)
    draw(canvas)
    return bitmap
}

private fun nonZero(value: Int) = if (value <= 0) 1 else value

fun Int.darken() = ColorUtils.blendARGB(this, Color.BLACK, 0.4f)

fun Drawable.toBitmap(): Bitmap {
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

fun Game.calculatedValue(collectorApp: CollectorApp): Double {
    val model = GamePricingViewModel(this, collectorApp)
    if (model.owned()) {
        return model.ownedValue()
    }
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

fun searchQueryAppendConsole(searchTerm: String, app: CollectorApp? = null): String {
    return "${app?.searchName() ?: ""} $searchTerm"
}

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
    return split(" ").distinct().joinToString(" ")
}

fun Date.hasBeenLongerThanDays(days: Int): Boolean {
    return abs(Date().daysSince(this)) >= days
}
