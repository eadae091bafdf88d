package com.valroza.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.valroza.android.core.IdResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

// The "Show my results" click: busy on (the button disables itself), then verify and save.
fun runIdentityAction(
    scope: CoroutineScope,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
    busyState: MutableState<Boolean>,
    context: Context,
    resultState: MutableState<IdResult?>,
    noteState: MutableState<Pair<String, Color>?>,
) {
    busyState.value = true
    scope.launch { verifyAndSave(emailState, codeState, busyState, context, resultState, noteState) }
}
