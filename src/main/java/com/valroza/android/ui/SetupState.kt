package com.valroza.android.ui

/**
 * Each flag marks one setup step done; all false gives missing 4, all true gives 0.
 */
data class SetupState(
    val callShield: Boolean,
    val textShield: Boolean,
    val contacts: Boolean,
    val alerts: Boolean,
    val fullFilter: Boolean = false,
) {
    /** Number of setup steps still open; text protection counts as done via either the text shield or the full filter. */
    val missing: Int
        get() = listOf(callShield, textShield || fullFilter, contacts, alerts).count { !it }
}
