package com.valroza.android.ui

// Adapts a per-item key function to the index-based callback the lazy list takes: the item is fetched
// from the captured list.
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must be inside the captured list, or the lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
