package com.welnonex.mobile.ui

// Maps a list index to the key of the item at that index.
private class AccountingItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Throws if index falls outside items; key must never return null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
