package com.valroza.android.service

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.valroza.android.core.Sms
import com.valroza.android.core.Store

/**
 * Marks a sent text as sent or failed so the list shows ✓ / ✗. A success only updates the row
 * on the callback flagged as the last one; a failure updates it right away.
 */
class SmsStatusReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val uri = intent.data ?: return
        val sent = resultCode == Activity.RESULT_OK
        // A missing "last" extra counts as final, so a single-part send updates on its one
        // callback.
        val last = intent.getBooleanExtra("last", true)
        // A success waits for the last callback; a failure acts at once.
        if (!sent || last) {
            Sms.setType(ctx, uri, if (sent) Telephony.Sms.MESSAGE_TYPE_SENT else Telephony.Sms.MESSAGE_TYPE_FAILED)
            Store.bump()
        }
    }
}
