/*
 * Turns recipients, optional text and an optional photo into an MMS send request and passes it to
 * the platform's multimedia sender. photoBytes shrinks and recompresses the photo to JPEG. send
 * builds the parts, encodes a PDU through MmsEncoder, and records an outbox row through
 * saveOutgoing. It then writes the PDU to a cache file shared through FileProvider and sends it
 * with a PendingIntent to MmsSentReceiver that carries the file path and the row. If sending
 * throws, the file is deleted and setBox marks the row failed.
 */
package com.valroza.android.core

import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Telephony
import androidx.core.content.FileProvider
import com.valroza.android.service.MmsSentReceiver
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Builds an MMS send request and hands it to SmsManager#sendMultimediaMessage.
 */
object MmsSend {

    /**
     * Any exception, such as an unreadable uri, yields null instead of throwing.
     */
    fun photoBytes(ctx: Context, uri: Uri): ByteArray? = try {
        // The first pass decodes bounds only, filling outWidth and outHeight without allocating
        // pixels.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) }
        var sample = 1
        // The sample size doubles until the longer side divided by it is at most 1600; for a
        // 4000-pixel side, 4000, then 2000, then 1000, so sample becomes 4.
        while (maxOf(o.outWidth, o.outHeight) / sample > 1600) sample *= 2
        // The stream is opened again because the bounds pass consumed the first one.
        val bmp = ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("can't read photo")
        // A decoded 2000x1500 bitmap gets f = 0.64 and becomes 1280x960; a 1000x750 one is kept as
        // is.
        val scaled = if (maxOf(bmp.width, bmp.height) > 1280) {
            val f = 1280f / maxOf(bmp.width, bmp.height)
            Bitmap.createScaledBitmap(bmp, (bmp.width * f).toInt(), (bmp.height * f).toInt(), true)
        } else bmp
        var q = 85; var bytes = byteArrayOf()
        // Quality steps through 85, 75, 65, 55, 45 and 35 and stops at the first result of 280,000
        // bytes or less; after the q=35 attempt the loop ends even if the result is still larger.
        do {
            val bos = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, q, bos)
            bytes = bos.toByteArray(); q -= 10
        } while (bytes.size > 280_000 && q > 30)
        bytes
    } catch (e: Exception) { null }

    /** Sends via [subId] and returns whether the send was handed to the system. */
    fun send(ctx: Context, to: List<String>, text: String, photo: Uri?, subId: Int = -1): Boolean {
        // Blank and duplicate addresses are dropped; if none remain, nothing is written to the
        // provider.
        val recips = to.filter(String::isNotBlank).distinct()
        if (recips.isEmpty()) return false
        val parts = mutableListOf<MmsEncoder.Part>()
        var jpeg: ByteArray? = null
        if (photo != null) {
            // If the photo can't be read, the whole send fails rather than going out as text only.
            jpeg = photoBytes(ctx, photo) ?: return false
            parts.add(MmsEncoder.Part("image/jpeg", "photo.jpg", jpeg))
        }
        // The text is trimmed. Part order is image first, then text, which matches the SEQ values
        // in saveOutgoing.
        if (text.isNotBlank()) parts.add(MmsEncoder.Part("text/plain", "text.txt", text.trim().toByteArray()))
        if (parts.isEmpty()) return false

        // The same transaction id goes into both the PDU and the outbox row.
        val trId = "T" + System.currentTimeMillis().toString(16)
        val pdu = MmsEncoder.sendReq(recips, parts, trId)

        // Record the message in the provider's outbox so it shows in the thread.
        val outRow = saveOutgoing(ctx, recips, text.trim(), jpeg, trId, subId)

        // The nanoTime file name keeps concurrent sends from overwriting each other's PDU.
        val dir = File(ctx.cacheDir, "mms").apply { mkdirs() }
        val file = File(dir, "out-${System.nanoTime()}.pdu")
        return try {
            file.writeBytes(pdu)
            // The authority must match a FileProvider declared as packageName plus ".files".
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
            // the system MMS service reads our FileProvider uri: grant it
            listOf("com.android.phone", "com.android.mms.service").forEach {
                // Each grant failure is ignored on its own, so one missing package doesn't stop
                // the other grant.
                try { ctx.grantUriPermission(it, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (_: Exception) {}
            }
            // The outbox row uri is set as the intent data only when saveOutgoing returned one.
            val explicit = Intent(ctx, MmsSentReceiver::class.java).putExtra("file", file.absolutePath)
                .also { i -> outRow?.let { i.data = it } }
            // A request code from masked nanoTime gives each send its own PendingIntent, so
            // FLAG_UPDATE_CURRENT doesn't replace another pending send's extras.
            val pi = PendingIntent.getBroadcast(ctx, (System.nanoTime() and 0x7fffffff).toInt(), explicit,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            Sms.manager(ctx, subId).sendMultimediaMessage(ctx, uri, null, null, pi)
            true
        } catch (e: Exception) {
            // No broadcast will follow a thrown send, so the PDU file is removed here.
            file.delete()
            // SmsManager couldn't send it: mark the outgoing row failed
            outRow?.let { setBox(ctx, it, Telephony.BaseMmsColumns.MESSAGE_BOX_FAILED) }
            false
        }
    }

    /**
     * Failures are swallowed; the caller gets no signal whether the row changed.
     */
    fun setBox(ctx: Context, row: Uri, box: Int) {
        try {
            ctx.contentResolver.update(row, ContentValues().apply { put("msg_box", box) }, null, null)
        } catch (_: Exception) {}
    }

    /** Writes the outgoing MMS (image part + text part + addr rows) into the provider. */
    private fun saveOutgoing(ctx: Context, to: List<String>, text: String, jpeg: ByteArray?, tid: String, subId: Int): Uri? {
        val res = ctx.contentResolver
        return try {
            val thread = Telephony.Threads.getOrCreateThreadId(ctx, to.toSet())
            val msgId = res.insert(Telephony.Mms.CONTENT_URI, ContentValues().apply {
                put(Telephony.BaseMmsColumns.THREAD_ID, thread)
                // DATE is stored in seconds, not milliseconds.
                put(Telephony.BaseMmsColumns.DATE, System.currentTimeMillis() / 1000)
                put(Telephony.BaseMmsColumns.MESSAGE_BOX, Telephony.BaseMmsColumns.MESSAGE_BOX_OUTBOX)
                put(Telephony.BaseMmsColumns.READ, 1)
                put(Telephony.BaseMmsColumns.SEEN, 1)
                put(Telephony.BaseMmsColumns.MESSAGE_TYPE, 128)  // m-send-req
                put(Telephony.BaseMmsColumns.MMS_VERSION, 18)    // MMS 1.2
                put(Telephony.BaseMmsColumns.CONTENT_TYPE, "application/vnd.wap.multipart.mixed")
                put(Telephony.BaseMmsColumns.TRANSACTION_ID, tid)
                put(Telephony.BaseMmsColumns.TEXT_ONLY, if (jpeg == null) 1 else 0)
                // With the default subId of -1, sub_id is left unset.
                if (subId >= 0) put("sub_id", subId)
            }) ?: return null
            // The new message id is the last path segment of the inserted row uri.
            val id = msgId.lastPathSegment!!
            val partUri = Uri.parse("content://mms/$id/part")
            var seq = 0
            if (jpeg != null) {
                val pu = res.insert(partUri, ContentValues().apply {
                    // The image part is SEQ 0, and the text then takes SEQ 1; without an image the
                    // text is SEQ 0.
                    put(Telephony.Mms.Part.MSG_ID, id.toLong()); put(Telephony.Mms.Part.SEQ, 0)
                    put(Telephony.Mms.Part.CONTENT_TYPE, "image/jpeg")
                    put(Telephony.Mms.Part.NAME, "photo.jpg")
                    put(Telephony.Mms.Part.CONTENT_LOCATION, "photo.jpg")
                    put(Telephony.Mms.Part.CONTENT_ID, "<photo.jpg>")
                })
                // The image bytes are written through an output stream on the new part's uri, not
                // as a column value.
                pu?.let { res.openOutputStream(it)?.use { o -> o.write(jpeg) } }
                seq = 1
            }
            if (text.isNotBlank()) {
                res.insert(partUri, ContentValues().apply {
                    put(Telephony.Mms.Part.MSG_ID, id.toLong()); put(Telephony.Mms.Part.SEQ, seq)
                    put(Telephony.Mms.Part.CONTENT_TYPE, "text/plain")
                    put(Telephony.Mms.Part.CHARSET, 106)  // UTF-8
                    put(Telephony.Mms.Part.NAME, "text.txt")
                    put(Telephony.Mms.Part.CONTENT_LOCATION, "text.txt")
                    put(Telephony.Mms.Part.CONTENT_ID, "<text.txt>")
                    put(Telephony.Mms.Part.TEXT, text)
                })
            }
            val addrUri = Uri.parse("content://mms/$id/addr")
            res.insert(addrUri, ContentValues().apply {
                // The sender row is a placeholder token of type 137, followed by one type-151 row
                // per recipient.
                put(Telephony.Mms.Addr.MSG_ID, id.toLong()); put(Telephony.Mms.Addr.ADDRESS, "insert-address-token")
                put(Telephony.Mms.Addr.TYPE, 137)     // from
                put(Telephony.Mms.Addr.CHARSET, 106)  // UTF-8
            })
            to.forEach { a ->
                res.insert(addrUri, ContentValues().apply {
                    put(Telephony.Mms.Addr.MSG_ID, id.toLong()); put(Telephony.Mms.Addr.ADDRESS, a)
                    put(Telephony.Mms.Addr.TYPE, 151)     // to
                    put(Telephony.Mms.Addr.CHARSET, 106)  // UTF-8
                })
            }
            // Returns the row uri. Any failure returns null, and send goes ahead without an outbox
            // row.
            msgId
        } catch (e: Exception) { null }
    }
}
