package com.valroza.android.core

data class ScamText(
    val id: Long,
    val from: String,
    val body: String,
    val time: Long,
    val level: Int,           // 1 suspicious · 2 likely scam
    val title: String,
    val reasons: List<String>,
    val subId: Int = -1,      // SIM that received it (-1 unknown)
)
