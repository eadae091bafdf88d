package com.valroza.android.core

/** A logged event. */
data class Event(
    val id: Long, val time: Long, val kind: String, val action: String,
    val who: String, val label: String, val detail: String = "",
    val level: Int = 0,
    val reasons: List<String> = emptyList(),
)
