package com.welnonex.mobile.ui

// Simpan catatan pembayaran tagihan PPP (lokal saja)
suspend fun addPppPayment() {
    val p = AppState.prefs ?: return
    // Writes a snapshot of all PPP payments, not just the new one.
    p.savePppPayments(AppState.pppPayments.toList())
}
