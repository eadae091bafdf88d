/*
 * Adapts a per-item function into one taking a list index.
 */
package com.valroza.android.ui

private class ItemContentTypeLambda(val f: (Any?) -> Any?, val xs: List<Any?>) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = f(xs[index])
}
