/*
 * Extension helpers for views, files, intents, switches, HTTP requests and database queries, plus
 * a sort key for game names; each works only on its receiver and its arguments.
 */
package org.sydevio.retrogamecollector.util

import android.content.Intent
import android.content.res.ColorStateList
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.drawable.DrawableCompat

import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.util.Locale

import okhttp3.Request

import okio.Buffer

import org.sydevio.retrogamecollector.model.Game

fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)

fun File.copyTo(file: File) {
    this.inputStream().use { input ->
        file.outputStream().use { output ->
            input.copyTo(output)
        }
    }
}

/**
 * Builds an uppercase sort key: a leading "THE " is dropped, so "The Hobbit" sorts as "HOBBIT",
 * and a numeric # prefix is zero-padded, so "#12: Foo" becomes "#00012: FOO" and sorts before
 * "#00100: ...".
 */
fun Game.sortedName(): String {
    var name = this.name.toUpperCase(Locale.getDefault())

    if (name.startsWith("THE ")) { return name.removeRange(0..3) }

    // Special case: Beginning with numbers, beginning with #
    if (name.startsWith("#")) {
        val indexOfFirstSeparatorColon = name.indexOfFirst { it == ':' }
        if(indexOfFirstSeparatorColon > 1) { // At least one following id number
            try {
                // Converts to Int; a number with other characters leaves the name unchanged
                val idNumber = this.name.substring(1, indexOfFirstSeparatorColon).toInt()
                val paddedNumber = idNumber.toString().padStart(5, '0')
                // Keeps the colon and everything after it; for "#12: FOO" the colon index is 3, so
                // the last 5 characters ": FOO" remain.
                val nameFromColon = name.takeLast(name.length - indexOfFirstSeparatorColon)
                name = "#$paddedNumber$nameFromColon"
            }
            catch (e: NumberFormatException) {
                // NO OP
            }
        }
    }

    return name
}

/**
 * Stores obj as a binder in a new bundle merged into the extras; read it back under the same key
 * with objectFor or cleanObjectFor.
 */
fun Intent.addObject(key: String, obj: Any) {
    val bundle = Bundle()
    bundle.putBinder(key, ObjectWrapperForBinder(obj))
    this.putExtras(bundle)
}

fun Intent.objectFor(key: String): Any? {
    val binder = extras?.getBinder(key);
    return if(binder is ObjectWrapperForBinder) {
        binder.getData()
    }
    else {
        null
    }
}

/**
 * Same lookup as objectFor, but then removes the extra so the object can be taken only once; the
 * key is removed even when no wrapper was found.
 */
fun Intent.cleanObjectFor(key: String): Any? {
    val binder = extras?.getBinder(key);
    val data = if(binder is ObjectWrapperForBinder) {
        binder.getData()
    }
    else {
        null
    }

    this.removeExtra(key)
    return data
}

fun SwitchCompat.tint(thumbColor: Int, inactiveColor: Int, activeColor: Int) {
    // The unchecked state comes first, so each color array below gives the unchecked color, then
    // the checked one.
    val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))

    @Suppress("DEPRECATION")
    DrawableCompat.setTintList(this.trackDrawable, ColorStateList(states, intArrayOf(inactiveColor, activeColor)));
    @Suppress("DEPRECATION")
    DrawableCompat.setTintList(this.thumbDrawable, ColorStateList(states, intArrayOf(thumbColor, thumbColor)))
}

// Reads the request body as URL-decoded text, empty if there is none
fun Request.bodyContent() : String {
    if (this.body != null) {
        try {
            val copy: Request = this.newBuilder().build()
            val buffer = Buffer()
            copy.body!!.writeTo(buffer)
            return URLDecoder.decode(buffer.readUtf8())
        } catch (e: IOException) {
            return ""
        }
    }

    return ""
}

/**
 * Returns null without calling onError when the database is closed, and null after calling onError
 * when the query throws; otherwise the caller gets the cursor and must close it.
 */
fun SQLiteDatabase.safeRawQuery(query: String, selectionArgs: Array<String>? = null, onError : (() -> Unit)? = null) : Cursor? {
    if (!this.isOpen) {
        return null
    }

    return try {
        this.rawQuery(query, selectionArgs)
    }
    catch (e: Exception) {
        onError?.invoke()
        null
    }
}
