/*
 * Checks sending and receiving MMS against Robolectric's SmsManager shadow, with the app as the
 * default SMS package. The send test builds a message from a FileProvider photo and text, parses
 * the handed-over PDU back with MmsPdu, and completes the send by firing the sent intent. The
 * receive test pushes a notification to MmsPushReceiver, writes a retrieve PDU to the download's
 * content URI, and fires the downloaded intent. Between steps, waitFor idles the main looper so
 * that posted results run.
 */
package com.valroza.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.provider.Telephony
import android.telephony.TelephonyManager
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.valroza.android.core.MmsPdu
import com.valroza.android.core.MmsSend
import com.valroza.android.core.Sms
import com.valroza.android.service.MmsPushReceiver
import com.valroza.android.stubs.MessageStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MmsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each read takes a fresh shadow of the manager from Sms.manager.
     */
    private val sms get() = shadowOf(Sms.manager(ctx, -1))

    @Before fun setUp() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(ctx.packageName)
        MessageStore.register()
        // FileProvider keeps its roots in a static map, but every test gets a new cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Idles the main looper until [done] holds: receivers finish their work on a background thread. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Fails with "timed out" after 10 seconds instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Idling runs posted main-thread work, such as broadcast results, between checks 20 ms
            // apart.
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    @Test fun sendsPhotoAndTextToTwoNumbers() {
        // The photo is placed under cache/mms and its parent folders are created before the PNG is
        // written.
        val photo = File(ctx.cacheDir, "mms/pic.png").apply { parentFile!!.mkdirs() }
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", photo)
        val to = listOf("5551230001", "5551230002")

        // send must report success before anything is read from the shadow.
        assertTrue(MmsSend.send(ctx, to, "Hi both", uri))

        val sent = sms.lastSentMultimediaMessageParams
        val m = MmsPdu.parse(ctx.contentResolver.openInputStream(sent.contentUri)!!.use { it.readBytes() })!!
        assertEquals(to, m.to)
        // The photo goes out as a JPEG part named photo.jpg, followed by the text part.
        assertEquals(listOf("image/jpeg", "text/plain"), m.parts.map { it.type })
        assertEquals(listOf("photo.jpg", "text.txt"), m.parts.map { it.name })
        assertEquals("Hi both", m.text)
        // Thread id for the set of both recipients, which the outgoing message is expected to be
        // stored under.
        val thread = Telephony.Threads.getOrCreateThreadId(ctx, to.toSet())
        assertEquals(1, Sms.messages(ctx, thread).single().state)  // sending

        // Firing sentIntent with RESULT_OK and idling the looper lets the result reach the stored
        // message's state.
        sent.sentIntent!!.send(ctx, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        val msg = Sms.messages(ctx, thread).single()
        assertTrue(msg.mms && msg.state != 1 && msg.state != 2)  // sent
    }

    @Test fun receivesPushedMmsWithTextAndImage() {
        val sender = "+15550009999"
        val url = "http://mmsc.test/m1"
        // The line number set here is the same one used as the To address in the retrieve PDU
        // below.
        shadowOf(ctx.getSystemService(TelephonyManager::class.java)).setLine1Number("+15551110000")
        shadowOf(ctx).grantPermissions(Manifest.permission.BROADCAST_WAP_PUSH)
        // m-notification-ind: type, transaction id, version 1.2, From (address-present), location
        val notice = byteArrayOf(0x8C.toByte(), 0x82.toByte(), 0x98.toByte(), 'T'.code.toByte(), 0, 0x8D.toByte(), 0x92.toByte(),
            0x89.toByte(), (sender.length + 2).toByte(), 0x80.toByte()) + (sender + "\u0000").toByteArray() +
            byteArrayOf(0x83.toByte()) + (url + "\u0000").toByteArray()
        // Sent explicitly to MmsPushReceiver, with the push bytes in the "data" extra and the MMS
        // MIME type.
        ctx.sendBroadcast(Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message")
            .setComponent(ComponentName(ctx, MmsPushReceiver::class.java)).putExtra("data", notice))
        // The receiver must then request a download of the location URL carried in the notice.
        waitFor { sms.lastDownloadedMultimediaMessageParams != null }
        val dl = sms.lastDownloadedMultimediaMessageParams
        assertEquals(url, dl.locationUrl)

        // m-retrieve-conf from the sender to our own number: a text part and a JPEG part
        val text = "See you at 5".toByteArray()
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3)
        val conf = byteArrayOf(0x8C.toByte(), 0x84.toByte(), 0x8D.toByte(), 0x92.toByte(),
            0x89.toByte(), (sender.length + 2).toByte(), 0x80.toByte()) + (sender + "\u0000").toByteArray() +
            byteArrayOf(0x97.toByte()) + "+15551110000/TYPE=PLMN\u0000".toByteArray() +
            byteArrayOf(0x84.toByte(), 0xA3.toByte(), 2, 1, text.size.toByte(), 0x83.toByte()) + text +
            byteArrayOf(1, jpeg.size.toByte(), 0x9E.toByte()) + jpeg
        // Writes the retrieve PDU to the URI the download asked for, then signals completion with
        // RESULT_OK.
        ctx.contentResolver.openOutputStream(dl.contentUri)!!.use { it.write(conf) }
        dl.downloadedIntent!!.send(ctx, Activity.RESULT_OK, null)
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // A posted notification is what this test waits for to mark the end of the receive path.
        waitFor { nm.allNotifications.isNotEmpty() }

        // threadFor looks up the sender's conversation, and single fails if the message was stored
        // twice or not at all.
        val msg = Sms.messages(ctx, Sms.threadFor(ctx, sender)).single()
        assertTrue(msg.mms && msg.incoming)
        assertEquals("See you at 5", msg.body)
        // The stored image must hold exactly the bytes of the JPEG part.
        assertArrayEquals(jpeg, ctx.contentResolver.openInputStream(msg.images.single())!!.use { it.readBytes() })
        assertTrue(File(ctx.cacheDir, "mms").listFiles()!!.none { it.name.startsWith("in-") })  // file deleted
    }
}
