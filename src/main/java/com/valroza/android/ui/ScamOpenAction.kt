package com.valroza.android.ui

import com.valroza.android.core.ScamText

// Opens the tapped scam text by its id.
class ScamOpenAction(private val openScam: (Long) -> Unit, private val text: ScamText) : () -> Unit {
    /**
     * Only the id is passed on; the text is fixed when the action is built.
     */
    override fun invoke() = openScam(text.id)
}
