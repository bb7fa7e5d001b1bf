/*
 * Billing-list filters, each pairing a display label with a predicate over a TagihanPelanggan row.
 */
package com.welnonex.mobile.ui

import com.welnonex.mobile.util.StatusTagihan
import com.welnonex.mobile.util.TagihanPelanggan

internal enum class FilterTagihan(val label: String) {
    SEMUA("Semua"),
    PERLU_DITAGIH("Belum bayar"),
    TERLAMBAT("Terlambat"),
    TENGGANG("Tenggang"),
    TERISOLIR("Terisolir"),
    LUNAS("Lunas"),
    TANPA_TANGGAL("Tanpa tanggal")
    ;

    fun cocok(row: TagihanPelanggan): Boolean = when (this) {
        SEMUA -> true
        // Matches any status except LUNAS, so rows that match TERLAMBAT, TENGGANG or TANPA_TANGGAL
        // match here too.
        PERLU_DITAGIH -> row.status != StatusTagihan.LUNAS
        TERLAMBAT -> row.status == StatusTagihan.TERLAMBAT
        TENGGANG -> row.status == StatusTagihan.TENGGANG
        // Uses the terisolir flag, independent of status.
        TERISOLIR -> row.terisolir
        LUNAS -> row.status == StatusTagihan.LUNAS
        TANPA_TANGGAL -> row.status == StatusTagihan.TANGGAL_BELUM_DIATUR
    }
}
