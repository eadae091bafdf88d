/*
 * Sends a chat message as SMS or MMS, posts a failure notice to shared UI state, then bumps the
 * store.
 */
package com.valroza.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.valroza.android.core.MmsSend
import com.valroza.android.core.Sms
import com.valroza.android.core.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendChatMessage(to: List<String>, pic: Uri?, ctx: Context, body: String, failedMsg: MutableState<String>) {
    // Only a single recipient with no picture goes as SMS; group or picture messages go through
    // MMS.
    val ok = if (to.size == 1 && pic == null) Sms.send(ctx, to.first(), body) else MmsSend.send(ctx, to, body, pic)
    if (!ok) withContext(Dispatchers.Main) {
        failedMsg.value = "Couldn't send. Check your signal and mobile data, then try again."
    }
    // Runs whether or not sending succeeded.
    Store.bump()
}
