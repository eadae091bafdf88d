package com.valroza.android.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.ParcelFileDescriptor
import android.telephony.PhoneNumberUtils
import com.android.internal.telephony.ISms
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowServiceManager
import java.io.File
import java.io.FileNotFoundException

/**
 * Stands in for the phone's message store: the provider Android ships for the authorities `sms`,
 * `mms` and `mms-sms` (android.provider.Telephony). Rows are kept in memory; MMS part bytes go to
 * files, as on a phone. It answers only what the app uses: content://sms[/<box>|/<id>],
 * content://mms[/<id>[/part|/addr]], content://mms/part[/<id>], content://mms-sms/conversations
 * (the threads table, its ?simple=true form), content://mms-sms/canonical-addresses and
 * content://mms-sms/threadID?recipient=...; selections are "col = ?" (or a literal) joined by AND.
 * Threads and canonical addresses are kept as Android keeps them: one thread per recipient set,
 * its snippet, date and read taken from its messages.
 * register() also stands in for the phone's SMS service ("isms"), which Robolectric lacks:
 * SmsManager asks it for the preferred SIM (e.g. in divideMessage); the sending itself is
 * Robolectric's ShadowSmsManager.
 */
class MessageStore : ContentProvider() {
    companion object {
        /** Installs one new, empty store for all three authorities in this Robolectric run. */
        fun register() {
            Robolectric.buildContentProvider(MessageStore::class.java).create("sms;mms;mms-sms")
            // Its answers are the defaults (SIM 0); it only needs a binder to be cached by TelephonyManager.
            ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() {
                override fun asBinder() = Binder()
            })
        }
    }

    private class Table {
        val rows = LinkedHashMap<Long, MutableMap<String, Any?>>()
        private var next = 1L
        fun add(v: Map<String, Any?>): Long = next++.also { rows[it] = (v + ("_id" to it)).toMutableMap() }
    }

    private val sms = Table()
    private val pdu = Table()
    private val part = Table()
    private val addr = Table()
    private val threads = Table()
    private val canonical = Table()

    // content://sms/<box> and the type it stands for
    private val boxes = mapOf("inbox" to 1, "sent" to 2, "draft" to 3, "outbox" to 4, "failed" to 5, "queued" to 6)
    private val dir by lazy { File(context!!.cacheDir, "message-store").apply { mkdirs() } }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null

    /** The table a uri names and the columns its path fixes. */
    private fun target(uri: Uri): Pair<Table, Map<String, String>> {
        val s = uri.pathSegments
        return when {
            uri.authority == "sms" && s.isEmpty() -> sms to emptyMap()
            uri.authority == "sms" && s.size == 1 && s[0] in boxes -> sms to mapOf("type" to boxes[s[0]].toString())
            uri.authority == "sms" && s.size == 1 -> sms to mapOf("_id" to s[0])
            uri.authority == "mms" && s.isEmpty() -> pdu to emptyMap()
            uri.authority == "mms" && s[0] == "part" -> part to if (s.size > 1) mapOf("_id" to s[1]) else emptyMap()
            uri.authority == "mms" && s.size == 1 -> pdu to mapOf("_id" to s[0])
            uri.authority == "mms" && s[1] == "part" -> part to mapOf("mid" to s[0])
            uri.authority == "mms" && s[1] == "addr" -> addr to mapOf("msg_id" to s[0])
            uri.authority == "mms-sms" && s == listOf("conversations") -> threads to emptyMap()
            uri.authority == "mms-sms" && s == listOf("canonical-addresses") -> canonical to emptyMap()
            else -> throw IllegalArgumentException("message store stand-in: unsupported uri $uri")
        }
    }

    /** The rows of [uri] that meet [selection]: "a = ? AND b = 1". */
    private fun select(uri: Uri, selection: String?, args: Array<out String>?): List<MutableMap<String, Any?>> {
        val (table, fixed) = target(uri)
        var arg = 0
        val terms = fixed.toList() + (selection?.takeIf { it.isNotBlank() }?.split(Regex("(?i)\\s+AND\\s+"))?.map { t ->
            val m = Regex("""^\s*(\w+)\s*=\s*(\?|'[^']*'|-?\d+)\s*$""").find(t)
                ?: throw IllegalArgumentException("message store stand-in: unsupported selection $selection")
            m.groupValues[1] to m.groupValues[2].let { if (it == "?") args!![arg++] else it.trim('\'') }
        } ?: emptyList())
        return table.rows.values.filter { r -> terms.all { (col, v) -> r[col]?.toString() == v } }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor =
        synchronized(this) {
            if (uri.authority == "mms-sms" && uri.pathSegments == listOf("threadID")) {
                return MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(threadOf(uri.getQueryParameters("recipient")))) }
            }
            deriveThreads()
            var rows: List<Map<String, Any?>> = select(uri, selection, args)
            // "date DESC, _id": later keys first, so the stable sorts leave the first key on top.
            sortOrder?.split(',')?.reversed()?.forEach { key ->
                val (col, order) = key.trim().split(Regex("\\s+")).let { it[0] to it.getOrNull(1) }
                val cmp = compareBy<Map<String, Any?>> { r -> r[col].let { (it as? Number)?.toDouble() ?: it?.toString() } as Comparable<*>? }
                rows = rows.sortedWith(if (order.equals("DESC", true)) cmp.reversed() else cmp)
            }
            val cols = projection ?: (listOf("_id") + rows.flatMap { it.keys }).distinct().toTypedArray()
            MatrixCursor(cols).apply { rows.forEach { r -> addRow(cols.map { r[it] }) } }
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = synchronized(this) {
        val v: MutableMap<String, Any?> = values?.keySet()?.associateWith { values.get(it) }?.toMutableMap() ?: mutableMapOf()
        val s = uri.pathSegments
        val row = when {
            uri.authority == "sms" && (s.isEmpty() || s.size == 1 && s[0] in boxes) -> {
                s.firstOrNull()?.let { v["type"] = boxes[it] }
                // Like Android: a text stored without a thread joins its address' thread.
                if (v["thread_id"] == null && v["address"] != null) v["thread_id"] = threadOf(listOf(v["address"].toString()))
                v.putIfAbsent("date", System.currentTimeMillis())
                v.putIfAbsent("read", 0)
                v.putIfAbsent("seen", 0)
                Uri.parse("content://sms/${sms.add(v)}")
            }
            uri.authority == "mms" && s.isEmpty() -> {
                v.putIfAbsent("date", System.currentTimeMillis() / 1000)
                v.putIfAbsent("read", 0)
                v.putIfAbsent("seen", 0)
                Uri.parse("content://mms/${pdu.add(v)}")
            }
            uri.authority == "mms" && s.size == 2 && s[1] == "part" -> {
                v["mid"] = s[0].toLong()
                val id = part.add(v)
                // The part's bytes live in this file (openFile).
                part.rows[id]!!["_data"] = File(dir, "PART_$id").path
                Uri.parse("content://mms/part/$id")
            }
            uri.authority == "mms" && s.size == 2 && s[1] == "addr" -> {
                v["msg_id"] = s[0].toLong()
                Uri.parse("content://mms/${s[0]}/addr/${addr.add(v)}")
            }
            else -> throw IllegalArgumentException("message store stand-in: unsupported insert $uri")
        }
        notify(uri)
        row
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = synchronized(this) {
        val rows = select(uri, selection, args)
        rows.forEach { r -> values?.keySet()?.forEach { r[it] = values.get(it) } }
        // Like Android, only a write that changed rows tells the observers.
        if (rows.isNotEmpty()) notify(uri)
        rows.size
    }

    // Nothing in the app deletes from the message store; the provider contract still asks for it.
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        throw UnsupportedOperationException("delete $uri")

    /** MMS part bytes: content://mms/part/<id>, read or written. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val s = uri.pathSegments
        val path = synchronized(this) {
            if (uri.authority == "mms" && s.size == 2 && s[0] == "part") part.rows[s[1].toLongOrNull()]?.get("_data") else null
        } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path.toString()), ParcelFileDescriptor.parseMode(mode))
    }

    private fun notify(uri: Uri) {
        context!!.contentResolver.notifyChange(uri, null)
        context!!.contentResolver.notifyChange(Uri.parse("content://mms-sms/"), null)
    }

    /** The thread of a recipient set, made (with its canonical addresses) when new. */
    private fun threadOf(recipients: List<String>): Long {
        val ids = recipients.map { a ->
            // Numbers match the way Android matches them (loosely); other addresses by their text.
            canonical.rows.values.firstOrNull { c ->
                val b = c["address"].toString()
                if (a.contains('@') || b.contains('@')) a.equals(b, true) else PhoneNumberUtils.compare(a, b)
            }?.get("_id") as Long? ?: canonical.add(mapOf("address" to a))
        }.distinct().sorted().joinToString(" ")
        return threads.rows.values.firstOrNull { it["recipient_ids"] == ids }?.get("_id") as Long?
            ?: threads.add(mapOf("recipient_ids" to ids, "date" to System.currentTimeMillis(), "message_count" to 0,
                "snippet" to "", "snippet_cs" to 0, "read" to 1, "error" to 0, "has_attachment" to 0, "archived" to 0))
    }

    /** Each thread's count, date, snippet and read from its messages; MMS dates are seconds. */
    private fun deriveThreads() {
        threads.rows.forEach { (id, t) ->
            val texts = sms.rows.values.filter { it["thread_id"]?.toString() == id.toString() }
                .map { Triple((it["date"] as Number).toLong(), it["body"]?.toString().orEmpty(), it["read"]) }
            val mms = pdu.rows.values.filter { it["thread_id"]?.toString() == id.toString() }
                .map { Triple((it["date"] as Number).toLong() * 1000, it["sub"]?.toString().orEmpty(), it["read"]) }
            val all = texts + mms
            val last = all.maxByOrNull { it.first } ?: return@forEach
            t["message_count"] = all.size
            t["date"] = last.first
            t["snippet"] = last.second
            t["read"] = if (all.any { it.third?.toString() == "0" }) 0 else 1
        }
    }
}
