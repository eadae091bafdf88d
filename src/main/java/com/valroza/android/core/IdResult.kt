/*
 * Parsed identity API reply; any request failure sets ok false with an error text.
 */
package com.valroza.android.core

data class IdResult(
    val ok: Boolean,
    val error: String?,
    val message: String?,
    val needCode: Boolean,
    val token: String?,
    val count: Int,
    val passwords: Int,
    val risk: String,
    val breaches: List<IdBreach>
)
