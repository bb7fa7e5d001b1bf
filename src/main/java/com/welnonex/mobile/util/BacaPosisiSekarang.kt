package com.welnonex.mobile.util

import android.content.Context
import android.webkit.WebView

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.ui.AppState

/** Baca posisi GPS sekarang, terbangkan peta ke sana; saat memilih titik, posisi itu langsung dipakai sebagai pin. */
private suspend fun bacaPosisiSekarang(
    context: Context,
    picking: Boolean,
    onPin: (Double, Double) -> Unit,
    mencariGps: MutableState<Boolean>,
    webView: MutableState<WebView?>,
    posisiBaru: MutableState<Pair<Double, Double>?>,
    pesanGps: MutableState<String?>
) {
    when (val h = LokasiSaya.ambil(context = context)) {
        is HasilLokasi.Berhasil -> {
            // Cleared in every branch so the searching indicator always stops, whatever the
            // result.
            mencariGps.value = false
            // terbangkan peta ke posisi saya & tampilkan marker
            webView.value?.evaluateJavascript(
                "tampilkanPosisiSaya(${h.lat},${h.lon});focusMarker(${h.lat},${h.lon},18);", null)
            // When picking, the GPS fix becomes the pin directly and posisiBaru stays unchanged.
            if (picking) {
                // konteks "pilih titik di peta": pin langsung di posisi saya
                onPin(h.lat, h.lon)
                // Five decimals, e.g. -6.20000 and 106.81667, is roughly metre precision.
                AppState.toast("Titik memakai posisi GPS (${"%.5f".format(h.lat)}, ${"%.5f".format(h.lon)})")
            } else {
                posisiBaru.value = Pair(h.lat, h.lon)
            }
        }
        is HasilLokasi.Gagal -> {
            mencariGps.value = false
            pesanGps.value = h.pesan
        }
        HasilLokasi.IzinDiperlukan -> {
            // Izin lokasi belum diberikan.
            mencariGps.value = false
            pesanGps.value = "Izin lokasi belum diberikan."
        }
    }
}
