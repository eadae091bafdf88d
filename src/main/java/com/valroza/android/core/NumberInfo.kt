package com.valroza.android.core

/** Risk and report data for one number. */
data class NumberInfo(
    val riskScore: Int,
    val riskLevel: String,
    val reports: Int,
    val ftc: Int,
    val robocalls: Int,
    val subjects: List<String>,   // what they were reported for
    val lastCategory: String?,
    val lastTime: String?,
) {
    /**
     * Only these exact lowercase levels count as dangerous.
     */
    val dangerous: Boolean get() = riskLevel == "high" || riskLevel == "critical"

    /** One-line reasons the number is flagged: reports first, then FTC
     *  complaints, then what it was reported for. */
    fun reasons(): List<String> = buildList {
        if (reports > 0) {
            // Example: category "tech_support" with no lastTime gives " (last as tech support)".
            val last = lastCategory?.let { " (last as ${it.replace('_', ' ')}${lastTime?.let { d -> ", $d" } ?: ""})" } ?: ""
            add("Reported $reports time${if (reports == 1) "" else "s"} on lookup.example$last")
        }
        if (ftc > 0) {
            val c = if (ftc == 1) "1 FTC complaint" else "$ftc FTC complaints"
            val r = if (robocalls > 0) ", $robocalls robocall${if (robocalls == 1) "" else "s"}" else ""
            add("$c$r")
        }
        if (subjects.isNotEmpty()) add("Reported for: " + subjects.joinToString(", "))
    }

    /**
     * Gives one summary line from the report and FTC counts only, or "No reports" when both are
     * zero.
     */
    fun short(): String = when {
        reports > 0 && ftc > 0 -> "$reports reports, $ftc FTC complaints"
        reports > 0 -> "Reported $reports time${if (reports == 1) "" else "s"}"
        ftc > 0 -> "$ftc FTC complaint${if (ftc == 1) "" else "s"}"
        else -> "No reports"
    }
}
