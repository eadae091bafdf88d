package com.valroza.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.valroza.android.core.Mms

/** Receives incoming MMS (WAP push) notifications and passes them on in the background. */
class MmsPushReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Only the delivery action sent to the default SMS app is handled.
        if (intent.action != Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) return
        // A push with no data bytes is dropped.
        val data = intent.getByteArrayExtra("data") ?: return
        val sub = subIdOf(intent)
        background { Mms.onPush(ctx, data, sub) }
    }
}
