/*
 * Invoking it writes the captured row into bukaFor, so composables reading that state recompose
 * with it.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.util.TagihanPelanggan

internal class BukaAction(
    private val row: TagihanPelanggan,
    private val bukaFor: MutableState<TagihanPelanggan?>
) : () -> Unit {
    override fun invoke() {
        bukaFor.value = row
    }
}
