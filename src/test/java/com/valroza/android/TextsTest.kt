package com.valroza.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.valroza.android.core.Sms
import com.valroza.android.core.Store
import com.valroza.android.service.RespondService
import com.valroza.android.service.SmsReceiver
import com.valroza.android.stubs.MessageStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class TextsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val sms get() = shadowOf(Sms.manager(ctx, -1))

    @Before fun setUp() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(ctx.packageName)
        MessageStore.register()
    }

    /** Idles the main looper until [done] holds: receivers and services work on a background thread. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /** A 3GPP SMS-DELIVER PDU from [from] (digits), sent now (UTC), body in UCS-2. */
    private fun deliverPdu(from: String, body: String): ByteArray {
        // semi-octets: each pair of digits swapped, "F" fills an odd one
        fun bcd(d: String) = (d + if (d.length % 2 == 1) "F" else "").chunked(2)
            .map { ((it[1].digitToInt(16) shl 4) or it[0].digitToInt(16)).toByte() }.toByteArray()
        val stamp = SimpleDateFormat("yyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val text = body.toByteArray(Charsets.UTF_16BE)
        // no SMSC, SMS-DELIVER, address (digits, type unknown), PID 0, DCS UCS-2, timestamp (zone 0),
        // user data length
        return byteArrayOf(0, 0x04, from.length.toByte(), 0x81.toByte()) + bcd(from) + byteArrayOf(0, 0x08) +
            bcd(stamp) + byteArrayOf(0, text.size.toByte()) + text
    }

    private fun deliver(from: String, body: String) = ctx.sendBroadcast(
        Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setComponent(ComponentName(ctx, SmsReceiver::class.java))
            .putExtra("pdus", arrayOf<Any>(deliverPdu(from, body))).putExtra("format", "3gpp"))

    @Test fun receivesTextAndQuarantinesScam() {
        shadowOf(ctx).grantPermissions(Manifest.permission.BROADCAST_SMS)
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        deliver("5551234567", "See you at six")
        waitFor { nm.allNotifications.isNotEmpty() }

        val convo = Sms.conversations(ctx).single()
        assertEquals(listOf("5551234567"), convo.addresses)
        assertEquals("See you at six", convo.snippet)
        assertTrue(convo.unread)
        val msg = Sms.messages(ctx, convo.id).single()
        assertTrue(msg.incoming && !msg.mms)
        assertEquals("See you at six", msg.body)
        val note = nm.allNotifications.single()
        assertTrue(note.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("See you at six"))

        // Gift cards + urgency from a stranger: Scam folder, not the store.
        deliver("5559870000", "Urgent: pay the fee with gift cards")
        waitFor { Store.scamTexts().isNotEmpty() }
        assertEquals("Urgent: pay the fee with gift cards", Store.scamTexts().first().body)
        assertEquals(1, Sms.conversations(ctx).size)
    }

    @Test fun sendsTextAndShowsItsStatus() {
        val long = "x".repeat(200)  // two parts
        assertTrue(Sms.send(ctx, "5552220000", long))
        val thread = Sms.threadFor(ctx, "5552220000")
        assertEquals(1, Sms.messages(ctx, thread).single().state)  // sending
        val parts = sms.lastSentMultipartTextMessageParams
        assertEquals("5552220000", parts.destinationAddress)
        // A success on the first part waits for the last one.
        parts.sentIntents[0].send(ctx, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, Sms.messages(ctx, thread).single().state)
        parts.sentIntents[1].send(ctx, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, Sms.messages(ctx, thread).single().state)  // sent

        assertTrue(Sms.send(ctx, "5553330000", "Hi"))
        sms.lastSentTextMessageParams.sentIntent!!.send(ctx, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, Sms.messages(ctx, Sms.threadFor(ctx, "5553330000")).single().state)  // not sent
    }

    @Test fun respondsToCallerViaMessage() {
        val intent = Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:5554440000"))
            .putExtra(Intent.EXTRA_TEXT, "Can't talk now")
        Robolectric.buildService(RespondService::class.java, intent).create().startCommand(0, 1)
        waitFor { sms.lastSentTextMessageParams?.destinationAddress == "5554440000" }
        assertEquals("Can't talk now", sms.lastSentTextMessageParams.text)
        val msg = Sms.messages(ctx, Sms.threadFor(ctx, "5554440000")).single()
        assertTrue(!msg.incoming && msg.body == "Can't talk now")
    }
}
