/*
 * Binds one conversation's id to a no-argument callback that opens its chat.
 */
package com.valroza.android.ui

import com.valroza.android.core.Convo

internal class ConvoOpener(
    private val openChat: (Long) -> Unit,
    private val convo: Convo,
) : () -> Unit {
    override fun invoke() = openChat(convo.id)
}
