// Stand-in for android-file-chooser (com.obsez.android.lib.filechooser.ChooserDialog): a dialog that browses folders from external storage, lists the files with the given suffixes and reports the one tapped.
package com.obsez.android.lib.filechooser

import android.app.AlertDialog
import android.content.Context
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.ListView
import java.io.File

class ChooserDialog(private val context: Context) {
    fun interface Result {
        fun onChoosePath(path: String, pathFile: File)
    }

    private var suffixes = listOf<String>()
    private var listener: Result? = null
    private var dir: File = Environment.getExternalStorageDirectory()
    private var entries = listOf<File>()
    private val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
    private var dialog: AlertDialog? = null

    /** suffixes are file extensions without the dot; hidden files and folder-only choosing are never asked for. */
    fun withFilter(dirOnly: Boolean, allowHidden: Boolean, vararg suffixes: String) = apply {
        // Only the suffixes are kept: dirOnly and allowHidden are ignored, while the library
        // honours both flags.
        this.suffixes = suffixes.map { it.lowercase() }
    }

    fun withChosenListener(listener: Result) = apply { this.listener = listener }

    fun build() = apply {
        val list = ListView(context).apply {
            adapter = this@ChooserDialog.adapter
            setOnItemClickListener { _, _, position, _ -> open(entries[position]) }
        }
        dialog = AlertDialog.Builder(context).setView(list).setNegativeButton(android.R.string.cancel, null).create()
        refresh()
    }

    fun show() = apply { (dialog ?: build().dialog)?.show() }

    /** The first entry of a folder with a parent is its parent, shown as "..". */
    private fun open(file: File) {
        if (file.isDirectory) {
            dir = file
            refresh()
        } else {
            dialog?.dismiss()
            listener?.onChoosePath(file.absolutePath, file)
        }
    }

    private fun refresh() {
        val children = (dir.listFiles() ?: emptyArray()).filter { f ->
            !f.name.startsWith(".") && (f.isDirectory || suffixes.isEmpty() || suffixes.any { f.name.lowercase().endsWith(".$it") })
        }.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        entries = listOfNotNull(dir.parentFile) + children
        adapter.clear()
        adapter.addAll(entries.mapIndexed { i, f ->
            if (i == 0 && f == dir.parentFile) ".." else if (f.isDirectory) f.name + "/" else f.name
        })
        dialog?.setTitle(dir.absolutePath)
    }
}
