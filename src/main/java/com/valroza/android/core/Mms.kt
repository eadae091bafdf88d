package com.valroza.android.core

import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telephony.TelephonyManager
import androidx.core.content.FileProvider
import com.valroza.android.service.MmsDownloadedReceiver
import java.io.File

/**
 * Incoming MMS: the WAP push notice starts a download; the downloaded PDU is stored in the
 * provider's inbox and notified like a text.
 */
object Mms {

    /** Decodes the m-notification-ind and asks the system to download the message it names. */
    fun onPush(ctx: Context, data: ByteArray, sub: Int) {
        // A notice that doesn't parse, or names no location, has nothing to download.
        val notice = MmsPdu.parse(data) ?: return
        if (notice.location.isEmpty()) return
        val dir = File(ctx.cacheDir, "mms").apply { mkdirs() }
        // nanoTime keeps the files of separate downloads apart.
        val file = File(dir, "in-${System.nanoTime()}.pdu")
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
        // the system MMS service writes the download into our FileProvider uri: grant it
        listOf("com.android.phone", "com.android.mms.service").forEach {
            try { ctx.grantUriPermission(it, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) } catch (_: Exception) {}
        }
        val explicit = Intent(ctx, MmsDownloadedReceiver::class.java)
            .putExtra("file", file.absolutePath).putExtra("sub", sub).putExtra("from", notice.from)
        // Own request code per download, so one pending download can't overwrite another's extras.
        val pi = PendingIntent.getBroadcast(ctx, (System.nanoTime() and 0x7fffffff).toInt(), explicit,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        Sms.manager(ctx, sub).downloadMultimediaMessage(ctx, notice.location, uri, null, pi)
    }

    /** Stores the downloaded m-retrieve-conf in the inbox, deletes the file, then notifies. */
    fun onDownloaded(ctx: Context, file: File, sub: Int, from: String) {
        val m = try { MmsPdu.parse(file.readBytes()) } catch (_: Exception) { null }
        file.delete()
        if (m == null) return
        // The retrieved message names its sender; the notice's sender is the fallback.
        val sender = m.from.ifEmpty { from }
        val thread = saveIncoming(ctx, m, sender, sub)

        val name = Contacts.nameFor(ctx, sender)
        val verdict = ScamCheck.checkText(m.text, name != null)
        Alerts.message(ctx, name ?: Store.pretty(sender), m.text.ifEmpty { "Picture message" }, thread, verdict.level >= 1)
        Store.bump()
    }

    /** Writes the message (text + image parts + addr rows) into the provider; returns its thread or -1. */
    private fun saveIncoming(ctx: Context, m: MmsMessage, sender: String, sub: Int): Long {
        val res = ctx.contentResolver
        return try {
            // The thread is the sender plus the other recipients: our own number is left out.
            val own = Store.norm(ownNumber(ctx, sub))
            val others = (m.to + m.cc).filter { it.isNotBlank() && (own.isEmpty() || Store.norm(it) != own) }
            val thread = Telephony.Threads.getOrCreateThreadId(ctx, (listOf(sender) + others).toSet())
            val images = m.parts.filter { it.type.startsWith("image/") }
            val msgId = res.insert(Telephony.Mms.CONTENT_URI, ContentValues().apply {
                put(Telephony.BaseMmsColumns.THREAD_ID, thread)
                // The provider stores this date in seconds, not milliseconds.
                put(Telephony.BaseMmsColumns.DATE, System.currentTimeMillis() / 1000)
                put(Telephony.BaseMmsColumns.MESSAGE_BOX, Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX)
                put(Telephony.BaseMmsColumns.READ, 0)
                put(Telephony.BaseMmsColumns.SEEN, 0)
                put(Telephony.BaseMmsColumns.MESSAGE_TYPE, 132)  // m-retrieve-conf
                put(Telephony.BaseMmsColumns.MMS_VERSION, 18)    // MMS 1.2
                put(Telephony.BaseMmsColumns.CONTENT_TYPE, "application/vnd.wap.multipart.mixed")
                put(Telephony.BaseMmsColumns.TRANSACTION_ID, m.transactionId)
                put(Telephony.BaseMmsColumns.MESSAGE_ID, m.messageId)
                put(Telephony.BaseMmsColumns.SUBJECT, m.subject)
                put(Telephony.BaseMmsColumns.TEXT_ONLY, if (images.isEmpty()) 1 else 0)
                if (sub >= 0) put("sub_id", sub)
            }) ?: return thread
            val id = msgId.lastPathSegment!!
            val partUri = Uri.parse("content://mms/$id/part")
            // Only text and image parts are kept; seq follows the order they came in.
            m.parts.filter { it.type.startsWith("text/plain") || it.type.startsWith("image/") }.forEachIndexed { seq, p ->
                val text = p.type.startsWith("text/plain")
                val pu = res.insert(partUri, ContentValues().apply {
                    put(Telephony.Mms.Part.MSG_ID, id.toLong()); put(Telephony.Mms.Part.SEQ, seq)
                    put(Telephony.Mms.Part.CONTENT_TYPE, if (text) "text/plain" else p.type)
                    put(Telephony.Mms.Part.NAME, p.name)
                    put(Telephony.Mms.Part.CONTENT_LOCATION, p.name)
                    put(Telephony.Mms.Part.CONTENT_ID, "<${p.name}>")
                    if (text) {
                        put(Telephony.Mms.Part.CHARSET, 106)  // UTF-8
                        put(Telephony.Mms.Part.TEXT, String(p.data, Charsets.UTF_8))
                    }
                })
                // If the part insert returns null, the image bytes are not stored.
                if (!text) pu?.let { res.openOutputStream(it)?.use { o -> o.write(p.data) } }
            }
            val addrUri = Uri.parse("content://mms/$id/addr")
            fun addr(a: String, type: Int) = res.insert(addrUri, ContentValues().apply {
                put(Telephony.Mms.Addr.MSG_ID, id.toLong()); put(Telephony.Mms.Addr.ADDRESS, a)
                put(Telephony.Mms.Addr.TYPE, type)
                put(Telephony.Mms.Addr.CHARSET, 106)  // UTF-8
            })
            addr(sender, 137)                 // from
            m.to.forEach { addr(it, 151) }    // to
            m.cc.forEach { addr(it, 130) }    // cc
            thread
        } catch (e: Exception) { -1L }
    }

    /** This SIM's own number, "" when the phone doesn't tell. */
    private fun ownNumber(ctx: Context, sub: Int): String = try {
        val tm = ctx.getSystemService(TelephonyManager::class.java)
        (if (sub >= 0) tm.createForSubscriptionId(sub) else tm).line1Number ?: ""
    } catch (_: Exception) { "" }
}
