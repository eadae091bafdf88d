package com.valroza.android.ui

// Default per-item function for the lazy list: gives every item null.
object NoItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for any input, null included, so no item gets its own key.
     */
    override fun invoke(item: Any?) = null
}
