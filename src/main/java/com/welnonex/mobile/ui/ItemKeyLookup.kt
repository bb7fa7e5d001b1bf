/*
 * Maps a list index to the key of the item there.
 */
package com.welnonex.mobile.ui

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Out-of-range indexes throw.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
