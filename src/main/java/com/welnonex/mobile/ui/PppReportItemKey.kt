package com.welnonex.mobile.ui

// Maps a list index to the key of the item at that index.
class PppReportItemKey<T>(val key: (T) -> Any?, val items: List<T>) : (Int) -> Any? {
    /**
     * The index must be within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
