/*
 * Holds one SMS or MMS message with its direction, sender, body, date, state and image uris.
 */
package com.valroza.android.core

import android.net.Uri

data class Msg(
    val id: Long,
    val mms: Boolean,
    val incoming: Boolean,
    val from: String,
    val body: String,
    val date: Long,
    val state: Int,
    val images: List<Uri> = emptyList(),
)
