package com.welnonex.mobile.ui

// Reset semua data penjualan tercatat
suspend fun clearSales() {
    val p = AppState.prefs ?: return
    // Clears stored sales only; the in-memory AppState.sales list stays as is.
    p.saveSales(emptyList())
}
