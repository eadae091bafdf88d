/*
 * Wraps PhoneScan.run so that each progress callback stores its four values in Compose state the
 * screen observes.
 */
package com.valroza.android.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valroza.android.core.PhoneScan
import com.valroza.android.core.ScanReport

// Runs the phone scan, mirroring its progress into the screen's state.
fun runPhoneScan(
    context: Context,
    step: MutableIntState,
    done: MutableIntState,
    total: MutableIntState,
    current: MutableState<String>
): ScanReport = PhoneScan.run(context) { s, d, t, c ->
    step.intValue = s
    // The callback passes step, done, total and current item in that order.
    done.intValue = d
    total.intValue = t
    current.value = c
}
