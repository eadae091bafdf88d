/*
 * Fetches the addresses for a message thread id through the core Sms helper.
 */
package com.valroza.android.ui

import android.content.Context
import com.valroza.android.core.Sms

suspend fun loadAddresses(ctx: Context, threadId: Long): List<String> = Sms.addressesOf(ctx, threadId)
