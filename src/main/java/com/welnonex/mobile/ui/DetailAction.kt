/*
 * Invoking it writes the captured row into detailFor, so composables reading that state recompose
 * with it.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.util.TagihanPelanggan

internal class DetailAction(
    private val row: TagihanPelanggan,
    private val detailFor: MutableState<TagihanPelanggan?>
) : () -> Unit {
    override fun invoke() {
        detailFor.value = row
    }
}
