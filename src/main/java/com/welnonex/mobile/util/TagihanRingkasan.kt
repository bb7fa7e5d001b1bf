/*
 * Holds one month's billing summary as plain counts plus the names due today, and converts it to
 * and from org.json objects. toJson writes every constructor field under its own property name,
 * and from reads the same keys back. Because from uses opt getters, an absent key yields the
 * default (0, an empty list) and does not throw. adaYangPerluDitagih and tenggang are recomputed
 * from the counts on every access and are never serialized.
 */
package com.welnonex.mobile.util

import org.json.JSONArray
import org.json.JSONObject

/**
 * Ringkasan tagihan bulanan. Bisa ditulis/dibaca sebagai JSON lewat
 * [toJson] dan [from].
 */
data class TagihanRingkasan(
    val bulan: String,
    val totalPelanggan: Int = 0,
    val lunas: Int = 0,
    val belumBayar: Int = 0,
    val terlambat: Int = 0,
    val terisolir: Int = 0,
    val nonaktif: Int = 0,
    val tagihanBulanIni: Int = 0,
    val sudahMasuk: Int = 0,
    val kurang: Int = 0,
    val hargaBelumDiisi: Int = 0,
    val tanggalBelumDiatur: Int = 0,
    /** Nama pelanggan yang jatuh tempo hari ini. */
    val jatuhTempoHariIni: List<String> = emptyList(),
    val diperbarui: Long = 0L
) {
    /**
     * True if any one of three signals is present; it relies on tenggang below. Example:
     * belumBayar 5, terlambat 0, tanggalBelumDiatur 5 and an empty list give tenggang 0, so the
     * result is false.
     */
    val adaYangPerluDitagih: Boolean
        get() = terlambat > 0 || jatuhTempoHariIni.isNotEmpty() || tenggang > 0

    /**
     * Belum bayar, belum terlambat, dan tanggal jatuh temponya sudah diatur.
     * Tidak pernah negatif.
     */
    val tenggang: Int get() = (belumBayar - terlambat - tanggalBelumDiatur).coerceAtLeast(0)

    /**
     * Key names here must match the ones read in from; a renamed key silently reads back as its
     * default.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("bulan", bulan)
        put("totalPelanggan", totalPelanggan)
        put("lunas", lunas)
        put("belumBayar", belumBayar)
        put("terlambat", terlambat)
        put("terisolir", terisolir)
        put("nonaktif", nonaktif)
        put("tagihanBulanIni", tagihanBulanIni)
        put("sudahMasuk", sudahMasuk)
        put("kurang", kurang)
        put("hargaBelumDiisi", hargaBelumDiisi)
        put("tanggalBelumDiatur", tanggalBelumDiatur)
        put("diperbarui", diperbarui)
        // The list is stored as a JSON array of strings, which from reads back element by element.
        put("jatuhTempoHariIni", JSONArray(jatuhTempoHariIni))
    }

    companion object {
        fun from(o: JSONObject): TagihanRingkasan {
            // optJSONArray gives null when the key is missing or is not an array, which leaves the
            // list empty.
            val arr = o.optJSONArray("jatuhTempoHariIni")
            val list = buildList {
                if (arr != null) {
                    // optString turns each element into text instead of failing on a non-string
                    // entry.
                    for (i in 0 until arr.length()) add(arr.optString(i))
                }
            }
            return TagihanRingkasan(
                bulan = o.optString("bulan"),
                totalPelanggan = o.optInt("totalPelanggan"),
                lunas = o.optInt("lunas"),
                belumBayar = o.optInt("belumBayar"),
                terlambat = o.optInt("terlambat"),
                terisolir = o.optInt("terisolir"),
                nonaktif = o.optInt("nonaktif"),
                tagihanBulanIni = o.optInt("tagihanBulanIni"),
                sudahMasuk = o.optInt("sudahMasuk"),
                kurang = o.optInt("kurang"),
                hargaBelumDiisi = o.optInt("hargaBelumDiisi"),
                tanggalBelumDiatur = o.optInt("tanggalBelumDiatur"),
                jatuhTempoHariIni = list,
                diperbarui = o.optLong("diperbarui")
            )
        }
    }
}
