package com.welnonex.mobile.data

import com.welnonex.mobile.util.WaNumber
import org.json.JSONObject
import java.util.UUID

/**
 * Data pelanggan. [pppName]/[hubId] menautkan pelanggan ke akun PPPoE (opsional; kosong = tanpa
 * tautan). [lat]/[lon] bernilai 0.0, 0.0 bila pelanggan tidak punya lokasi.
 */
data class CustomerPlace(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val phone: String = "",
    val address: String = "",
    val note: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val pppName: String = "",
    val hubId: String = "",
) {
    /**
     * Either non-zero coordinate counts as a location, so a point at exactly 0.0, 0.0 reads as
     * none.
     */
    val hasLocation: Boolean get() = lat != 0.0 || lon != 0.0
    /** Nomor WhatsApp hasil normalisasi [phone]. */
    val waNumber: String get() = WaNumber.normalize(phone)

    companion object {
        // Absent keys become "" or 0.0. An absent id stays empty rather than getting a new UUID.
        fun from(o: JSONObject) = CustomerPlace(
            id = o.optString("id"), name = o.optString("name"),
            phone = o.optString("phone"), address = o.optString("address"), note = o.optString("note"),
            lat = o.optDouble("lat", 0.0), lon = o.optDouble("lon", 0.0),
            pppName = o.optString("pppName"), hubId = o.optString("hubId"),
        )
    }
}
