/*
 * Finishes an outgoing MMS. It moves the message at the intent's URI to the sent or failed box,
 * chosen by the broadcast result, then calls Store.bump.
 */
package com.valroza.android.service

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.valroza.android.core.MmsSend
import com.valroza.android.core.Store
import java.io.File

class MmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // This runs before the URI check, so the file is deleted even when no URI arrives.
        intent.getStringExtra("file")?.let { File(it).delete() }
        val uri = intent.data ?: return
        val box = if (resultCode == Activity.RESULT_OK) Telephony.BaseMmsColumns.MESSAGE_BOX_SENT
            else Telephony.BaseMmsColumns.MESSAGE_BOX_FAILED
        MmsSend.setBox(ctx, uri, box)
        Store.bump()
    }
}
