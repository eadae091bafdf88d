/*
 * Maps a list index to its item's content type through the captured list.
 */
package com.valroza.android.ui

class ContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
