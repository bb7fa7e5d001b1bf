/*
 * Orders Triples by their first element, compared as a String, ascending.
 */
package com.welnonex.mobile.data

class ResumeReportComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Triple<*, *, *>).first as String, (b as Triple<*, *, *>).first as String)
}
