/*
 * Renders a full-width button that marks a PPP customer as paid. Clicking clears bayarFor, then
 * passes the shared tagihan state and the row's secret id to pppTagihanJalankan with a block
 * calling AppState.tandaiPppLunas.
 */
package com.welnonex.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.welnonex.mobile.util.TagihanPelanggan
import com.welnonex.mobile.util.TagihanRingkasan
import kotlinx.coroutines.CoroutineScope

/**
 * Mirrors RestoreIsolirButton except for the state it clears, its action block and its label; it
 * needs no RouterSession because its action goes through AppState.
 */
@Composable
internal fun TandaiLunasButton(
    scope: CoroutineScope,
    context: Context,
    row: TagihanPelanggan,
    bayarFor: MutableState<TagihanPelanggan?>,
    busyId: MutableState<String?>,
    menyegarkan: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    items: MutableState<List<TagihanPelanggan>>,
    ringkasan: MutableState<TagihanRingkasan>,
    error: MutableState<String?>,
) {
    Button(
        onClick = {
            bayarFor.value = null
            pppTagihanJalankan(
                scope,
                busyId,
                context,
                menyegarkan,
                loading,
                items,
                ringkasan,
                error,
                row.secret.id,
            ) {
                // Receives the whole secret rather than just its id, unlike the repository call in
                // the restore button.
                AppState.tandaiPppLunas(row.secret)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
    ) {
        Text("Tandai lunas")
    }
}
