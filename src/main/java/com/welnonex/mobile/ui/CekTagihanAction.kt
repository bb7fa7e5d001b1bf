/*
 * Runs an immediate billing check through TagihanMonitor and clears the checking flag. It then
 * stores and toasts the summary counts, or toasts the returned error, falling back to a fixed
 * message.
 */
package com.welnonex.mobile.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.util.TagihanMonitor

suspend fun cekTagihanAction(
    context: Context,
    tagihanCek: MutableState<Boolean>,
    lastTagihanText: MutableState<String>,
) {
    val hasil = TagihanMonitor.cekDanBeriTahu(context, true)
    tagihanCek.value = false
    hasil.ringkasan?.let { r ->
        lastTagihanText.value =
            "${r.belumBayar} pelanggan belum bayar · baru saja"
        AppState.toast("Ringkasan dikirim: ${r.belumBayar} belum bayar, ${r.terlambat} terlambat")
    } ?: AppState.toast(hasil.error ?: "Belum ada data tagihan")
}
