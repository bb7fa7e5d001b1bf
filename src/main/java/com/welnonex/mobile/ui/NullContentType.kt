package com.welnonex.mobile.ui

// Default content type for list items: always null.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
