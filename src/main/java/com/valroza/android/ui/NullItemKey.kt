package com.valroza.android.ui

// Default per-item mapping for lazy list items: always yields no value.
private object NullItemKey : ((Any?) -> Any?) {
    /**
     * Ignores the item, so every item maps to null alike.
     */
    override fun invoke(item: Any?): Any? = null
}
