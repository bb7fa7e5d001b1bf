/*
 * Invoking it writes the captured row into bayarFor, so composables reading that state recompose
 * with it.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.util.TagihanPelanggan

internal class BayarAction(
    private val row: TagihanPelanggan,
    private val bayarFor: MutableState<TagihanPelanggan?>
) : () -> Unit {
    override fun invoke() {
        bayarFor.value = row
    }
}
