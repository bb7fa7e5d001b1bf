package com.welnonex.mobile.ui

// Maps a list index to the content type of the item at that index.
class PppReportItemContentType<T>(val contentType: (T) -> Any?, val items: List<T>) : (Int) -> Any? {
    /**
     * The index must be within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
