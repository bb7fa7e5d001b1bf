/*
 * Parses type text: only "ODP", in any case, gives ODP; anything else, null included, gives ODC.
 */
package com.welnonex.mobile.data

enum class FiberNodeType(val label: String) {
    ODC("ODC"), ODP("ODP");
    companion object {
        fun from(raw: String?) = if (raw?.equals("ODP", ignoreCase = true) == true) ODP else ODC
    }
}
