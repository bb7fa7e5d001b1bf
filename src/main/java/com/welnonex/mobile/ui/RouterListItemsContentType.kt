/*
 * Maps a list index to the content type of the item at that index.
 */
package com.welnonex.mobile.ui

internal class RouterListItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
