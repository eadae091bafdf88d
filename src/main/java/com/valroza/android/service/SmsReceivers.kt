package com.valroza.android.service

import android.content.BroadcastReceiver
import android.content.Intent

/** The SIM (subscription) a message arrived on. */
internal fun subIdOf(intent: Intent): Int =
    intent.getIntExtra("android.telephony.extra.SUBSCRIPTION_INDEX",
        intent.getIntExtra("subscription", -1))

/** Run the post-receive work off the (short-lived) receiver, holding the broadcast open. */
internal fun BroadcastReceiver.background(work: () -> Unit) {
    // goAsync keeps the broadcast open after onReceive returns, until finish() is called.
    val pending = goAsync()
    Thread {
        // Errors are swallowed so finish() always runs and the work cannot crash the process.
        try { work() } catch (_: Exception) {} finally { pending.finish() }
    }.start()
}
