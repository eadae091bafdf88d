/*
 * Calls f on the element at the given index; out-of-range indices throw.
 */
package com.valroza.android.ui

private class ItemKeyLambda(val f: (Any?) -> Any?, val xs: List<Any?>) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = f(xs[index])
}
