package com.welnonex.mobile.util

/**
 * Memori posisi & jenis peta antar navigasi dalam satu sesi aplikasi.
 * Tidak persisten — hanya disimpan di memori.
 * [basemap]: kunci jenis peta, bawaan "standar".
 */
object MapMemory {
    /**
     * Starting view when nothing was stored this session: -2.5, 118.0 at zoom 5.
     */
    var lat: Double = -2.5
    var lon: Double = 118.0
    var zoom: Double = 5.0
    var basemap: String = "standar"

    /**
     * Writes all three together so position and zoom always come from the same view.
     */
    fun update(lat: Double, lon: Double, zoom: Double) {
        this.lat = lat; this.lon = lon; this.zoom = zoom
    }
}
