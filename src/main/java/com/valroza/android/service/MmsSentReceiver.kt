package com.valroza.android.service

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.valroza.android.core.MmsSend
import com.valroza.android.core.Store
import java.io.File

class MmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // The outgoing file is deleted first, even when no message URI comes back.
        intent.getStringExtra("file")?.let { File(it).delete() }
        val uri = intent.data ?: return
        // Box codes: 2 marks the row sent, 5 failed, the same codes SmsStatusReceiver uses.
        val type = if (resultCode == Activity.RESULT_OK) 2 else 5
        MmsSend.setBox(ctx, uri, type)
        Store.bump()
    }
}
