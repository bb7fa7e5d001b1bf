/*
 * Enumerates five billing states; each constant's name is used in code, its label is the text
 * shown.
 */
package com.welnonex.mobile.util

/** Status tagihan beserta label tampilannya. */
enum class StatusTagihan(val label: String) {
    LUNAS("Lunas"),
    BELUM_JATUH_TEMPO("Belum jatuh tempo"),
    TENGGANG("Masa tenggang"),
    TERLAMBAT("Terlambat"),
    TANGGAL_BELUM_DIATUR("Tanggal belum diatur"),
}
