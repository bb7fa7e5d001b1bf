/*
 * Wraps a price and an optional due day for one row into a suspend callable that delegates to
 * simpanHargaDanTanggal and returns its flag and message unchanged.
 */
package com.welnonex.mobile.ui

import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.util.TagihanPelanggan

/** Simpan harga + tanggal tempo baru untuk pelanggan. */
class SimpanHargaDanTanggalAction(
    private val session: RouterSession,
    private val row: TagihanPelanggan,
    private val harga: Int,
    private val due: Int?,
) {
    suspend operator fun invoke(): Pair<Boolean, String> =
        simpanHargaDanTanggal(session, row, harga, due)
}
