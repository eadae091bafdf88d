package com.valroza.android.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import com.valroza.android.core.IdBreach

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun IdentityBreachPills(breach: IdBreach) {
    FlowRow {
        // The test is a case-sensitive substring match, so "Credit card numbers" counts as
        // sensitive but "passwords" does not.
        breach.leaked.forEach { f ->
            // Sensitive kinds of leaked data are shown in red, the rest in amber.
            val sensitive = listOf("Password", "Credit", "Bank", "Social security").any { f.contains(it) }
            Pill(f, if (sensitive) C.redBg else C.amberBg, if (sensitive) C.red else C.amber)
        }
    }
}
