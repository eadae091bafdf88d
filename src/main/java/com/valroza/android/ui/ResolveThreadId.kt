/*
 * Maps recipients to a thread ID. One number goes through Sms.threadFor and several use the
 * platform's get-or-create call. Any exception gives -1.
 */
package com.valroza.android.ui

import android.content.Context
import android.provider.Telephony
import com.valroza.android.core.Sms

internal suspend fun resolveThreadId(numbers: List<String>, ctx: Context): Long =
    try {
        if (numbers.size == 1) Sms.threadFor(ctx, numbers[0])
        else Telephony.Threads.getOrCreateThreadId(ctx, numbers.toSet())
    } catch (e: Exception) {
        -1L
    }
