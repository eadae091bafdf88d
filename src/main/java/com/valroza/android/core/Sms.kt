package com.valroza.android.core

import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import com.valroza.android.service.SmsStatusReceiver

/**
 * Texts through the phone's message store (content://sms, content://mms, content://mms-sms) and
 * SmsManager. Reading and writing the store needs SAIDAH to be the default SMS app.
 */
object Sms {
    // ?simple=true answers with the threads table itself: one row per conversation.
    private val THREADS: Uri = Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build()
    private val CANONICAL: Uri = Uri.parse("content://mms-sms/canonical-addresses")

    fun isDefault(ctx: Context): Boolean = Telephony.Sms.getDefaultSmsPackage(ctx) == ctx.packageName

    /** The thread of a one-to-one conversation; the store makes one if there is none. */
    fun threadFor(ctx: Context, number: String): Long = Telephony.Threads.getOrCreateThreadId(ctx, number)

    /** The SmsManager of SIM [subId]; below 0 the default one. */
    @Suppress("DEPRECATION")
    fun manager(ctx: Context, subId: Int): SmsManager =
        if (subId < 0) SmsManager.getDefault() else SmsManager.getSmsManagerForSubscriptionId(subId)

    /**
     * Stores the text in the outbox, then hands it to SmsManager. Each part's sent intent carries
     * the row uri; only the final part's has "last" = true. Returns whether it was handed over.
     */
    fun send(ctx: Context, number: String, body: String): Boolean {
        // A row that can't be stored doesn't stop the send; it just gets no status.
        val row = try {
            ctx.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
                put(Telephony.Sms.ADDRESS, number)
                put(Telephony.Sms.BODY, body)
                put(Telephony.Sms.DATE, System.currentTimeMillis())
                put(Telephony.Sms.READ, 1)
                put(Telephony.Sms.SEEN, 1)
                put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_OUTBOX)
                put(Telephony.Sms.THREAD_ID, threadFor(ctx, number))
            })
        } catch (e: Exception) { null }
        return try {
            val sm = manager(ctx, -1)
            val parts = sm.divideMessage(body)
            // The row uri tells the parts of one text apart from other texts; the index tells
            // them apart from each other.
            val sent = ArrayList(parts.indices.map { i ->
                val intent = Intent(ctx, SmsStatusReceiver::class.java).putExtra("last", i == parts.lastIndex)
                row?.let { intent.data = it }
                PendingIntent.getBroadcast(ctx, i, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            })
            if (parts.size == 1) sm.sendTextMessage(number, null, body, sent[0], null)
            else sm.sendMultipartTextMessage(number, null, parts, sent, null)
            true
        } catch (e: Exception) {
            // SmsManager refused it: mark the row failed
            row?.let { setType(ctx, it, Telephony.Sms.MESSAGE_TYPE_FAILED) }
            false
        }
    }

    /**
     * Failures are ignored and the row is left unchanged.
     */
    fun setType(ctx: Context, uri: Uri, type: Int) {
        try {
            ctx.contentResolver.update(uri, ContentValues().apply { put(Telephony.Sms.TYPE, type) }, null, null)
        } catch (_: Exception) {}
    }

    /** Every conversation, newest first. */
    fun conversations(ctx: Context): List<Convo> {
        val book = canonical(ctx)
        val out = mutableListOf<Convo>()
        ctx.contentResolver.query(THREADS, arrayOf("_id", "recipient_ids", "snippet", "date", "read"),
            null, null, "date DESC")?.use { c ->
            while (c.moveToNext()) {
                val addresses = recipients(c.getString(1), book)
                // A group shows its members' names joined, as the chat header does.
                val name = addresses.joinToString(", ") { Contacts.nameFor(ctx, it) ?: Store.pretty(it) }
                out += Convo(c.getLong(0), addresses, name, c.getString(2).orEmpty(), c.getLong(3), c.getInt(4) == 0)
            }
        }
        return out
    }

    fun addressesOf(ctx: Context, threadId: Long): List<String> =
        ctx.contentResolver.query(THREADS, arrayOf("recipient_ids"), "_id = ?", arrayOf(threadId.toString()), null)
            ?.use { c -> if (c.moveToFirst()) recipients(c.getString(0), canonical(ctx)) else emptyList() }
            ?: emptyList()

    /** Marks the thread's unread texts and MMS read and seen. */
    fun markRead(ctx: Context, threadId: Long) {
        val v = ContentValues().apply { put(Telephony.Sms.READ, 1); put(Telephony.Sms.SEEN, 1) }
        // Only unread rows, so a thread already read writes nothing and fires no change.
        val args = arrayOf(threadId.toString())
        ctx.contentResolver.update(Telephony.Sms.CONTENT_URI, v, "thread_id = ? AND read = 0", args)
        ctx.contentResolver.update(Telephony.Mms.CONTENT_URI, v, "thread_id = ? AND read = 0", args)
    }

    /** The thread's texts and MMS, oldest first. */
    fun messages(ctx: Context, threadId: Long): List<Msg> {
        val res = ctx.contentResolver
        val args = arrayOf(threadId.toString())
        val out = mutableListOf<Msg>()
        res.query(Telephony.Sms.CONTENT_URI, arrayOf("_id", "type", "address", "body", "date"),
            "thread_id = ?", args, null)?.use { c ->
            while (c.moveToNext()) {
                val type = c.getInt(1)
                val state = when (type) {
                    Telephony.Sms.MESSAGE_TYPE_OUTBOX, Telephony.Sms.MESSAGE_TYPE_QUEUED -> 1
                    Telephony.Sms.MESSAGE_TYPE_FAILED -> 2
                    else -> 0
                }
                out += Msg(c.getLong(0), false, type == Telephony.Sms.MESSAGE_TYPE_INBOX,
                    c.getString(2).orEmpty(), c.getString(3).orEmpty(), c.getLong(4), state)
            }
        }
        res.query(Telephony.Mms.CONTENT_URI, arrayOf("_id", "msg_box", "date"), "thread_id = ?", args, null)?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val box = c.getInt(1)
                val text = mutableListOf<String>()
                val images = mutableListOf<Uri>()
                res.query(Uri.parse("content://mms/$id/part"), arrayOf("_id", "ct", "text"), null, null, "seq")?.use { p ->
                    while (p.moveToNext()) {
                        val ct = p.getString(1).orEmpty()
                        if (ct == "text/plain") p.getString(2)?.let { text += it }
                        else if (ct.startsWith("image/")) images += Uri.parse("content://mms/part/${p.getLong(0)}")
                    }
                }
                // Type 137 is the sender's addr row.
                val from = res.query(Uri.parse("content://mms/$id/addr"), arrayOf("address"), "type = ?", arrayOf("137"), null)
                    ?.use { a -> if (a.moveToFirst()) a.getString(0) else null }.orEmpty()
                val state = when (box) {
                    Telephony.BaseMmsColumns.MESSAGE_BOX_OUTBOX -> 1
                    Telephony.BaseMmsColumns.MESSAGE_BOX_FAILED -> 2
                    else -> 0
                }
                // MMS dates are in seconds.
                out += Msg(id, true, box == Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX, from,
                    text.joinToString("\n"), c.getLong(2) * 1000, state, images)
            }
        }
        return out.sortedBy { it.date }
    }

    /** canonical address id -> address */
    private fun canonical(ctx: Context): Map<Long, String> {
        val book = HashMap<Long, String>()
        ctx.contentResolver.query(CANONICAL, arrayOf("_id", "address"), null, null, null)?.use { c ->
            while (c.moveToNext()) book[c.getLong(0)] = c.getString(1).orEmpty()
        }
        return book
    }

    /** A thread's recipient_ids ("3 7") as addresses. */
    private fun recipients(ids: String?, book: Map<Long, String>): List<String> =
        ids.orEmpty().split(' ').mapNotNull { it.toLongOrNull()?.let(book::get) }
}
