package com.valroza.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.valroza.android.core.Sms

/**
 * Answers "Respond via message" on an incoming call: sends the reply text to the caller
 * over SMS on a background thread.
 */
class RespondService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val body = intent?.getStringExtra(Intent.EXTRA_TEXT)
        // The query part is dropped from the URI, e.g. "smsto:5551234?body=x" gives "5551234".
        val number = intent?.data?.schemeSpecificPart?.substringBefore('?')
        if (body.isNullOrBlank() || number.isNullOrBlank()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        Thread {
            Sms.send(applicationContext, number, body)
            // stopSelf(startId) stops only if this was the latest start, so an overlapping reply
            // keeps the service alive.
            stopSelf(startId)
        }.start()
        return START_NOT_STICKY
    }
}
