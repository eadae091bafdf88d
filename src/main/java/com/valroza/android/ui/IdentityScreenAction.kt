package com.valroza.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.valroza.android.core.IdResult
import kotlinx.coroutines.CoroutineScope

// Click handler that holds the verify flow's scope, context and state and
// runs the flow on each invocation.
class IdentityScreenAction(
    private val scope: CoroutineScope,
    private val emailState: MutableState<String>,
    private val codeState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val context: Context,
    private val resultState: MutableState<IdResult?>,
    private val noteState: MutableState<Pair<String, Color>?>,
) : () -> Unit {
    /**
     * As a () -> Unit, an instance can be passed wherever a click lambda is expected.
     */
    override fun invoke() {
        // Every call forwards the same held state objects, so each click acts on the screen's
        // current values.
        runIdentityAction(
            scope, emailState, codeState, busyState,
            context, resultState, noteState
        )
    }
}
