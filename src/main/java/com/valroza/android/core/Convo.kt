package com.valroza.android.core

/** One conversation in the inbox. */
data class Convo(
    val id: Long,
    val addresses: List<String>,
    val name: String,
    val snippet: String,
    val date: Long,
    val unread: Boolean,
)
