/*
 * Decodes a binary MMS PDU into an MmsMessage. parse walks the header bytes with a private Reader
 * cursor and maps each header code to a message field. It stops at the content-type header and
 * splits the remaining bytes into MmsPart entries, either one per multipart entry or a single
 * part. Reader's position p is shared, and every helper advances it, so helpers must be called in
 * the byte order of the PDU. Any exception raised while reading ends the whole parse with null.
 */
package com.valroza.android.core

import kotlin.math.min

/**
 * Minimal WAP / MMS PDU decoder.
 * Just enough to decode the headers and walk a multipart body.
 */
object MmsPdu {

    /**
     * Keys are short-integer codes with the high bit cleared, so byte 0x83 looks up 0x03 and gives
     * text/plain.
     */
    private val wellKnownTypes = mapOf(
        0x01 to "text/*",                    0x02 to "text/html",
        0x03 to "text/plain",                0x06 to "text/x-vCard",
        0x07 to "text/x-vCalendar",          0x1C to "image/*",
        0x1D to "image/gif",                 0x1E to "image/jpeg",
        0x1F to "image/tiff",                0x20 to "image/png",
        0x21 to "image/vnd.wap.wbmp",        0x22 to "application/vnd.wap.multipart.*",
        0x23 to "application/vnd.wap.multipart.mixed",
        0x26 to "application/vnd.wap.multipart.alternative",
        0x27 to "application/xml",           0x28 to "text/xml",
        0x33 to "application/vnd.wap.multipart.related",
    )

    /** WAP text: skips a leading length/charset prefix and a 0x7F quote, stops at NUL. */
    private fun text(raw: ByteArray): String {
        if (raw.isEmpty()) return ""
        var i = 0
        val lead = raw[0].toInt() and 0xFF
        // A lead byte below 0x20 is treated as a length, so lead + 1 bytes are skipped: lead 2
        // starts the text at index 3. A lead of 0x80 or more is a single byte and is skipped
        // alone.
        if (lead < 0x20) i = lead + 1
        else if (lead >= 0x80) i = 1
        if (i < raw.size && raw[i] == 0x7F.toByte()) i++
        var end = i
        while (end < raw.size && raw[end] != 0.toByte()) end++
        if (i >= end) return ""
        return String(raw, i, end - i, Charsets.UTF_8)
    }

    /** An address value drops the trailing "/TYPE=PLMN" qualifier. */
    private fun address(raw: ByteArray) = text(raw).substringBefore("/TYPE").trim()

    private fun longInt(raw: ByteArray): Long {
        var v = 0L
        // Bytes are read big-endian, so [0x01, 0x02] gives 0x0102 = 258. With more than eight
        // bytes, the leading bytes are shifted out.
        for (b in raw) v = (v shl 8) or (b.toLong() and 0xFF)
        return v
    }

    /** Read a content-type (value or well-known short integer) and return [type, name]. */
    private fun contentType(r: Reader): Pair<String, String> {
        var type = "application/octet-stream"
        var name = ""
        val b0 = r.peek()
        // The first byte picks one of three encodings: a well-known short integer, an inline
        // string, or a length-prefixed value that carries parameters.
        if (b0 >= 0x80) {
            r.p++
            wellKnownTypes[b0 and 0x7F]?.let { type = it }
        } else if (b0 >= 0x20) {
            type = r.cstr()
        } else {
            val v = Reader(r.value())
            if (v.has()) {
                val vb0 = v.peek()
                if (vb0 >= 0x80) {
                    v.p++
                    wellKnownTypes[vb0 and 0x7F]?.let { type = it }
                } else if (vb0 >= 0x20) type = v.cstr() else v.value()
            }
            // Parameters follow the type. A well-known parameter (high bit set) with code 0x05 or
            // 0x17 supplies the part name. A textual parameter is a name string, then a value.
            while (v.has()) {
                val vb = v.peek()
                if (vb >= 0x80) {
                    v.p++
                    val data = v.value()
                    if ((vb and 0x7F) == 0x05 || (vb and 0x7F) == 0x17) name = text(data)
                } else {
                    v.cstr()
                    if (v.has()) v.value()
                }
            }
        }
        return type to name
    }

    /**
     * Headers are read until the content-type header (code 0x04), because the body follows it
     * directly.
     */
    fun parse(bytes: ByteArray): MmsMessage? = try {
        val r = Reader(bytes)
        val m = MmsMessage()
        var contentType = ""
        while (r.has()) {
            val b = r.u8()
            // A byte below 0x80 starts a textual header name. Stepping back lets cstr read the
            // whole name, and then its value is skipped.
            if (b < 0x80) { // text header name
                r.p--
                r.cstr()
                if (r.has()) r.value()
                continue
            }
            when (b and 0x7F) {
                0x0C -> m.type = r.value().firstOrNull()?.toInt()?.and(0xFF) ?: 0
                0x18 -> m.transactionId = text(r.value())
                0x0B -> m.messageId = text(r.value())
                0x05 -> m.date = longInt(r.value())
                // The value must begin with 0x80 for the address to be read; any other form leaves
                // from empty.
                0x09 -> { val v = r.value(); m.from = if (v.isNotEmpty() && (v[0].toInt() and 0xFF) == 0x80) address(v.copyOfRange(1, v.size)) else "" }
                0x17 -> m.to += address(r.value())
                0x02 -> m.cc += address(r.value())
                0x16 -> m.subject = text(r.value())
                0x03 -> m.location = text(r.value())
                0x04 -> { contentType = this.contentType(r).first; break }
                else -> { r.value() } // skip unknown header
            }
        }
        if (contentType.isNotEmpty() && r.has()) {
            if (contentType.contains("multipart")) {
                // A multipart body holds an entry count, then for each entry a headers length, a
                // data length, the headers and the data.
                val count = r.uintvar()
                for (i in 0 until count) {
                    if (!r.has()) break
                    val headersLen = r.uintvar()
                    val dataLen = r.uintvar()
                    // The end offset is taken before reading the content type, so setting p to it
                    // skips any remaining part headers, however many bytes contentType consumed.
                    val end = r.p + headersLen
                    val (type, name) = this.contentType(r)
                    r.p = end
                    m.parts += MmsPart(type, name, r.take(dataLen))
                }
            } else {
                // Without multipart, all remaining bytes form one unnamed part.
                m.parts += MmsPart(contentType, "", r.take(bytes.size - r.p))
            }
        }
        m
    } catch (e: Exception) {
        null
    }

    private class Reader(val b: ByteArray, var p: Int = 0) {
        fun has() = p < b.size

        fun u8(): Int = b[p++].toInt() and 0xFF

        fun peek(): Int = b[p].toInt() and 0xFF

        /**
         * Each byte adds 7 bits and a set high bit means more follow, so [0x81, 0x05] gives (1 shl
         * 7) or 5 = 133.
         */
        fun uintvar(): Int {
            var r = 0
            while (true) {
                val x = u8()
                r = (r shl 7) or (x and 0x7F)
                if (x and 0x80 == 0) break
            }
            return r
        }

        fun cstr(): String {
            val s = p
            while (p < b.size && b[p] != 0.toByte()) p++
            val r = String(b, s, p - s, Charsets.UTF_8)
            // Stepping past the NUL lets the next read start after it; a string ending at the
            // array end leaves p at size.
            if (p < b.size) p++
            return r
        }

        fun take(n: Int): ByteArray {
            // The end is clamped to the array size, so a length larger than what is left returns
            // only the remaining bytes.
            val e = min(b.size, p + n)
            val r = b.copyOfRange(p, e)
            p = e
            return r
        }

        /** A WSP value: length-quote (int / 0x1F uintvar), or quoted string, or token. */
        fun value(): ByteArray {
            val m = peek()
            when {
                // A first byte of 3 returns the next three bytes; 31 reads a uintvar length
                // instead.
                m <= 30 -> { p++; return take(m) }          // length-quote
                m == 31 -> { p++; return take(uintvar()) }
                // The returned bytes include the trailing NUL when one is present.
                m < 0x80 -> { val s = p; cstr(); return b.copyOfRange(s, p) } // quoted string
                else -> { p++; return byteArrayOf(m.toByte()) } // token / short integer
            }
        }
    }
}
