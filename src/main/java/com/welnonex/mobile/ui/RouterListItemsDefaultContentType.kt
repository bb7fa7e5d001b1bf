/*
 * Default content-type function that returns null for every item.
 */
package com.welnonex.mobile.ui

internal class RouterListItemsDefaultContentType : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Nothing? {
        return null
    }
}
