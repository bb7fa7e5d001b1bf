package com.welnonex.mobile.ui

// Default content type for list items: none.
private object AccountingItemNullKey : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
