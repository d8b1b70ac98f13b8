// Stand-in for the app's media servers: makes the files the stand-in server hands out (PNG images, zips, bardata.sqlite).
package org.sydevio.retrogamecollector.standin

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object StandInFiles {
    /** A PNG of w x h pixels; pixel(x, y) gives 0xRRGGBB. */
    fun png(w: Int, h: Int, pixel: (Int, Int) -> Int): ByteArray {
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { out ->
            for (y in 0 until h) {
                out.write(0)
                for (x in 0 until w) pixel(x, y).let { out.write(it shr 16 and 255); out.write(it shr 8 and 255); out.write(it and 255) }
            }
        }
        val png = ByteArrayOutputStream()
        png.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val body = type.toByteArray() + data
            png.write(ByteBuffer.allocate(4).putInt(data.size).array())
            png.write(body)
            png.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(body) }.value.toInt()).array())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", raw.toByteArray())
        chunk("IEND", ByteArray(0))
        return png.toByteArray()
    }

    /** A placeholder picture: a frame and a band in a colour drawn from the seed, PAL covers with a blue band. */
    fun placeholder(seed: String, w: Int, h: Int, pal: Boolean = false): ByteArray {
        val colour = seed.hashCode() and 0x7f7f7f or 0x404040
        val band = if (pal) 0x2050c0 else 0xc02020
        return png(w, h) { x, y ->
            when {
                x < w / 20 + 1 || y < w / 20 + 1 || x >= w - w / 20 - 1 || y >= h - w / 20 - 1 -> 0x202020
                y < h / 6 -> band
                else -> colour
            }
        }
    }

    fun zip(files: Map<String, ByteArray>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip -> files.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() } }
        return bytes.toByteArray()
    }

    class Table(val name: String, val sql: String, val rows: List<List<Any?>>)

    /**
     * The bytes of an SQLite 3 database file holding the given tables, written in the documented file format: page 1 is
     * sqlite_master, each table one leaf page after it. Values are Int, Long, String or null.
     */
    fun sqlite(tables: List<Table>): ByteArray {
        val pageSize = 4096
        val master = tables.mapIndexed { i, t -> listOf<Any?>("table", t.name, t.name, i + 2, t.sql) }
        val pages = listOf(leafPage(master, 100, pageSize)) + tables.map { leafPage(it.rows, 0, pageSize) }
        val header = ByteBuffer.wrap(pages[0])
        header.put("SQLite format 3\u0000".toByteArray())
        header.putShort(pageSize.toShort()).put(1).put(1).put(0).put(64).put(32).put(32)
        header.putInt(1).putInt(pages.size).putInt(0).putInt(0).putInt(1).putInt(4).putInt(0).putInt(0).putInt(1)
        header.putInt(1) // user version 1: the version the app's SQLiteOpenHelper asks for
        header.position(92)
        header.putInt(1).putInt(3040001)
        return pages.fold(ByteArray(0)) { all, page -> all + page }
    }

    private fun leafPage(rows: List<List<Any?>>, start: Int, pageSize: Int): ByteArray {
        val page = ByteArray(pageSize)
        var content = pageSize
        val buffer = ByteBuffer.wrap(page)
        rows.forEachIndexed { i, row ->
            val payload = record(row)
            val cell = varint(payload.size.toLong()) + varint(i + 1L) + payload
            content -= cell.size
            // Unlike SQLite, which grows a table into further b-tree pages, each table here must
            // fit in one 4096-byte leaf page, and this check throws IllegalStateException once the
            // cells would reach the cell pointer array.
            check(content > start + 8 + 2 * rows.size) { "stand-in table too large for one page" }
            System.arraycopy(cell, 0, page, content, cell.size)
            buffer.putShort(start + 8 + 2 * i, content.toShort())
        }
        page[start] = 13
        buffer.putShort(start + 3, rows.size.toShort())
        buffer.putShort(start + 5, content.toShort())
        return page
    }

    private fun record(values: List<Any?>): ByteArray {
        val types = ByteArrayOutputStream()
        val body = ByteArrayOutputStream()
        // Every integer takes serial type 6 (eight bytes), where SQLite itself picks the smallest
        // integer type; null is type 0, and any other value becomes text of type 13 + 2 × its byte
        // length.
        values.forEach { value ->
            when (value) {
                null -> types.write(0)
                is Int, is Long -> { types.write(6); body.write(ByteBuffer.allocate(8).putLong((value as Number).toLong()).array()) }
                else -> value.toString().toByteArray().let { types.write(varint(13L + 2 * it.size)); body.write(it) }
            }
        }
        val headerSize = types.size() + 1
        val sizeBytes = varint(if (headerSize < 128) headerSize.toLong() else headerSize + 1L)
        return sizeBytes + types.toByteArray() + body.toByteArray()
    }

    private fun varint(value: Long): ByteArray {
        var v = value
        val groups = mutableListOf((v and 0x7f).toByte())
        v = v ushr 7
        while (v != 0L) { groups.add(0, ((v and 0x7f) or 0x80).toByte()); v = v ushr 7 }
        return groups.toByteArray()
    }
}
