/*
 * Invoking it passes the context, the session's hotspotName, the captured row and hp to
 * kirimPesanTagihan; hotspotName is read at invoke time, not at construction.
 */
package com.welnonex.mobile.ui

import android.content.Context

import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.util.TagihanPelanggan

internal class KirimPesanAction(
    private val context: Context,
    private val session: RouterSession,
    private val row: TagihanPelanggan,
    private val hp: String
) : () -> Unit {
    override fun invoke() {
        kirimPesanTagihan(context, session.hotspotName, row, hp)
    }
}
