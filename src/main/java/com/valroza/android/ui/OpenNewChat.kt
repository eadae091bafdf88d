/*
 * Resolves the thread ID off the main thread and opens the chat only for a non-negative ID, since
 * failure gives -1.
 */
package com.valroza.android.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openNewChat(numbers: List<String>, ctx: Context, openChat: (Long) -> Unit) {
    val threadId = withContext(Dispatchers.IO) { resolveThreadId(numbers, ctx) }
    if (threadId >= 0) openChat(threadId)
}
