package com.valroza.android.core

class MmsMessage {
    /**
     * Raw first byte of the message-type header, high bit still set; stays 0 when the header is
     * absent.
     */
    var type = 0
    var date = 0L
    var from = ""
    val to = mutableListOf<String>()
    val cc = mutableListOf<String>()
    var subject = ""
    var messageId = ""
    var transactionId = ""
    val parts = mutableListOf<MmsPart>()
    var location = "" // where to fetch the real MMS from

    /** The text/plain parts, joined by newlines. */
    val text: String
        get() = parts.filter { it.type.startsWith("text/plain") }
            .joinToString("\n") { String(it.data, Charsets.UTF_8) }.trim()
}
