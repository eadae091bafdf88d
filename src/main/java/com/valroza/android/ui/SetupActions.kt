package com.valroza.android.ui

/**
 * Actions the setup card can trigger. [fullFilter] and [warnMe] default to no-ops.
 */
class SetupActions(
    val callShield: () -> Unit,
    val textShield: () -> Unit,
    val contacts: () -> Unit,
    val alerts: () -> Unit,
    val appInfo: () -> Unit,
    val fullFilter: () -> Unit = {},
    val warnMe: () -> Unit = {}
)
