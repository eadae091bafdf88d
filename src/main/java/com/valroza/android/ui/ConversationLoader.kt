package com.valroza.android.ui

import android.content.Context
import com.valroza.android.core.Convo
import com.valroza.android.core.Sms
import kotlinx.coroutines.CoroutineScope

// Coroutine block that loads the conversation list (Kotlin 2 takes no receiver type as a supertype;
// withContext still takes it as its block).
class ConversationLoader(private val context: Context) : suspend (CoroutineScope) -> List<Convo> {
    /**
     * The block's result is Sms.conversations run with the held context; the scope is not read.
     */
    override suspend fun invoke(scope: CoroutineScope): List<Convo> = Sms.conversations(context)
}
