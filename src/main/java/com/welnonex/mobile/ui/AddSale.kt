package com.welnonex.mobile.ui

// Simpan daftar penjualan
suspend fun addSale() {
    val p = AppState.prefs ?: return
    // Overwrites stored sales with a copy of the current list; no-op without prefs.
    p.saveSales(AppState.sales.toList())
}
