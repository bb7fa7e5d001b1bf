package com.welnonex.mobile.util

/** Arus kas ringkas: saldo awal, kas masuk, kas keluar. */
data class CashFlow(val opening: Int, val inflow: Int, val outflow: Int) {
    val netChange: Int get() = inflow - outflow
    val closing: Int get() = opening + netChange
}
