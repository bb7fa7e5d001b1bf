package com.welnonex.mobile.util

/**
 * Data pin untuk tampilan peta: id, nama, koordinat (0,0 = belum diatur),
 * dan warna pin hex "#rrggbb".
 */
data class MapPin(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val color: String = "#1565C0",
) {
    /**
     * Exactly (0,0) counts as unset, so a real pin at that point reads as having no location.
     */
    val hasLocation: Boolean get() = lat != 0.0 || lon != 0.0
}
