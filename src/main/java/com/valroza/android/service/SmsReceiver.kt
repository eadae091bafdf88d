/*
 * Takes delivered SMS broadcasts and joins the message parts into one body. It then hands the
 * sender, body, time and SIM to Inbox.receive on a background thread.
 */
package com.valroza.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.valroza.android.core.Inbox

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        if (parts.isEmpty()) return
        // The sender and timestamp come from the first part only. A part with neither body form
        // adds nothing to the joined text.
        val address = parts[0].displayOriginatingAddress ?: parts[0].originatingAddress ?: return
        val body = parts.joinToString("") { it.displayMessageBody ?: it.messageBody ?: "" }
        val date = parts[0].timestampMillis
        val sub = subIdOf(intent)
        background { Inbox.receive(ctx, address, body, date, sub) }
    }
}
