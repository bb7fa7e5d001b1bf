/*
 * Maps a list index to the key computed for the item at that index.
 */
package com.welnonex.mobile.ui

internal class RouterListItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
