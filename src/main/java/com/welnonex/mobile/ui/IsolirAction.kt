/*
 * Invoking it writes the captured row into isolirFor, so composables reading that state recompose
 * with it.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.util.TagihanPelanggan

internal class IsolirAction(
    private val row: TagihanPelanggan,
    private val isolirFor: MutableState<TagihanPelanggan?>
) : () -> Unit {
    override fun invoke() {
        isolirFor.value = row
    }
}
