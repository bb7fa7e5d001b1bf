/*
 * Sealed hierarchy of update states, so a when over it can be exhaustive; each state except Idle
 * carries one value.
 */
package com.welnonex.mobile.data

sealed class StatusUpdate {
    object Idle                                   : StatusUpdate()
    data class SudahTerbaru(val versi: String)    : StatusUpdate()
    data class Mengunduh(val persen: Int)         : StatusUpdate()
    data class SiapPasang(val versi: String)      : StatusUpdate()
    data class Gagal(val pesan: String)           : StatusUpdate()
}
