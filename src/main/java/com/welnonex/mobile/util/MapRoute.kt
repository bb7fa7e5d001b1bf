package com.welnonex.mobile.util

/** Garis jalur peta antara dua titik koordinat. */
data class MapRoute(
    val id: String,
    val label: String,
    val lat1: Double,
    val lon1: Double,
    val lat2: Double,
    val lon2: Double,
    val color: String = "#1E88E5",
    val jenis: String = "jalur",
)
