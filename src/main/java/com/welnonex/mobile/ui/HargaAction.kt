/*
 * Invoking it writes the captured row into hargaFor, so composables reading that state recompose
 * with it.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.util.TagihanPelanggan

internal class HargaAction(
    private val row: TagihanPelanggan,
    private val hargaFor: MutableState<TagihanPelanggan?>
) : () -> Unit {
    override fun invoke() {
        hargaFor.value = row
    }
}
