/*
 * Key function that returns null for every input and ignores its argument.
 */
package com.welnonex.mobile.ui

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
