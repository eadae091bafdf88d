package com.valroza.android.service

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.valroza.android.core.Mms
import java.io.File

/** Fires after Android downloads an MMS; hands the file on, or deletes it when the download failed. */
class MmsDownloadedReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Without a file path there is nothing to hand on or clean up, so the broadcast is
        // ignored.
        val path = intent.getStringExtra("file") ?: return
        val sub = intent.getIntExtra("sub", -1)
        val from = intent.getStringExtra("from") ?: ""
        // A failed download is not handed on, so its file is deleted.
        val ok = resultCode == Activity.RESULT_OK
        background {
            if (ok) Mms.onDownloaded(ctx, File(path), sub, from) else File(path).delete()
        }
    }
}
