package com.valroza.android.core

/**
 * One security finding. [kind] identifies the check; [key] identifies the subject.
 */
data class Finding(
    val key: String,
    val kind: String,
    val level: Int,
    val title: String,
    val what: String,
    val why: String,
    val pkg: String = "",        // set when a specific app is the subject
    val fixes: List<String> = emptyList(),   // remediation checklist
)
