package com.valroza.android.core

/** The result of one phone scan: what was checked, what was found, what passed. */
data class ScanReport(
    val time: Long,
    val appsChecked: Int,
    val findings: List<Finding>,
    val good: List<String>,
    val listChecked: Boolean,    // false when the bad-app list could not be fetched
)
