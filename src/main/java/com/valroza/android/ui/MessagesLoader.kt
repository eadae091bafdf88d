/*
 * Loads one thread's messages, first marking that thread read and clearing its alerts, so opening
 * a thread also acknowledges it.
 */
package com.valroza.android.ui

import android.content.Context
import com.valroza.android.core.Alerts
import com.valroza.android.core.Msg
import com.valroza.android.core.Sms

class MessagesLoader(
    private val ctx: Context,
    private val threadId: Long,
) {
    suspend fun load(): List<Msg> {
        Sms.markRead(ctx, threadId)
        Alerts.clearThread(ctx, threadId)
        return Sms.messages(ctx, threadId)
    }
}
