/*
 * Models one optical point with coordinates, port counts and an optional source link, and rebuilds
 * it from a JSON object whose missing fields fall back to defaults.
 */
package com.welnonex.mobile.data

import java.util.UUID
import org.json.JSONObject

/** Model titik optik: ODC atau ODP. */
data class FiberNode(
    val id: String = UUID.randomUUID().toString(),
    val type: FiberNodeType = FiberNodeType.ODP,
    val name: String,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val capacity: Int = 0,
    val used: Int = 0,
    val note: String = "",
    // Id node asal sambungan. "" = tidak punya sambungan
    val dari: String = ""
) {
    /**
     * Treats exactly 0.0, 0.0 as unset; a node at lat 0.0, lon 106.8 still counts as located.
     */
    val hasLocation: Boolean get() = lat != 0.0 || lon != 0.0
    /**
     * Capacity 8 with 10 used gives 0, never -2.
     */
    val freePorts: Int get() = (capacity - used).coerceAtLeast(0)
    val punyaSambungan: Boolean get() = dari.isNotBlank()

    companion object {
        // A missing "id" becomes an empty string here, not a new random UUID, because the
        // constructor default is bypassed.
        fun from(o: JSONObject) = FiberNode(
            id = o.optString("id"),
            type = FiberNodeType.from(o.optString("type")),
            name = o.optString("name"),
            lat = o.optDouble("lat", 0.0),
            lon = o.optDouble("lon", 0.0),
            capacity = o.optInt("capacity", 0),
            used = o.optInt("used", 0),
            note = o.optString("note"),
            dari = o.optString("dari")
        )
    }
}
