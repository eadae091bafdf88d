package com.valroza.android.core

import java.io.ByteArrayOutputStream

/**
 * Minimal WAP / MMS PDU encoder: an m-send-req with a multipart/mixed body (OMA MMS
 * encapsulation, WSP binary headers).
 */
object MmsEncoder {

    /** One part to send: content type, name + raw data. */
    class Part(val type: String, val name: String, val data: ByteArray)

    // Well-known media types (WSP short integers) for the types this app sends.
    private val wellKnownTypes = mapOf(
        "text/plain" to 0x03, "image/gif" to 0x1D, "image/jpeg" to 0x1E, "image/png" to 0x20,
    )

    /** Recipients are written as given; numbers get the "/TYPE=PLMN" qualifier. */
    fun sendReq(recipients: List<String>, parts: List<Part>, transactionId: String): ByteArray {
        val o = ByteArrayOutputStream()
        // Message type, transaction id and version must come first, in this order.
        o.write(0x8C); o.write(0x80)                  // X-Mms-Message-Type: m-send-req
        o.write(0x98); text(o, transactionId)         // X-Mms-Transaction-Id
        o.write(0x8D); o.write(0x92)                  // X-Mms-MMS-Version: 1.2
        o.write(0x89); o.write(0x01); o.write(0x81)   // From: insert-address-token (the carrier fills it in)
        for (r in recipients) {
            o.write(0x97)                             // To
            text(o, if (Store.looksLikeNumber(r)) "$r/TYPE=PLMN" else r)
        }
        // Content-Type ends the headers; the multipart body follows.
        o.write(0x84); o.write(0x80 or 0x23)          // application/vnd.wap.multipart.mixed
        uintvar(o, parts.size)
        for (p in parts) {
            val h = ByteArrayOutputStream()
            contentType(h, p)
            h.write(0x8E); text(h, p.name)            // Content-Location
            val headers = h.toByteArray()
            uintvar(o, headers.size)
            uintvar(o, p.data.size)
            o.write(headers)
            o.write(p.data)
        }
        return o.toByteArray()
    }

    /** Content-type in its general form: value-length, media type, then parameters. */
    private fun contentType(o: ByteArrayOutputStream, p: Part) {
        val v = ByteArrayOutputStream()
        val known = wellKnownTypes[p.type]
        if (known != null) v.write(0x80 or known) else text(v, p.type)
        // Text parts say their charset: UTF-8 (MIBenum 106).
        if (p.type.startsWith("text/")) { v.write(0x81); v.write(0x80 or 106) }
        v.write(0x85); text(v, p.name)                // Name
        val b = v.toByteArray()
        // Lengths up to 30 fit in one byte; longer ones are 31 and a uintvar.
        if (b.size <= 30) o.write(b.size) else { o.write(31); uintvar(o, b.size) }
        o.write(b)
    }

    /** WAP text-string: a leading byte of 0x80 or more is quoted with 0x7F; ends with NUL. */
    private fun text(o: ByteArrayOutputStream, s: String) {
        val b = s.toByteArray(Charsets.UTF_8)
        if (b.isNotEmpty() && (b[0].toInt() and 0xFF) >= 0x80) o.write(0x7F)
        o.write(b)
        o.write(0)
    }

    /** Seven bits per byte, most significant first; every byte but the last has the high bit. */
    private fun uintvar(o: ByteArrayOutputStream, n: Int) {
        var shift = 28
        while (shift > 0 && (n ushr shift) == 0) shift -= 7
        while (shift > 0) { o.write(0x80 or ((n ushr shift) and 0x7F)); shift -= 7 }
        o.write(n and 0x7F)
    }
}
