/*
 * Renders a full-width button that reopens an isolated PPP customer. Clicking first clears
 * bukaFor. It then passes the shared tagihan state holders and the row's secret id to
 * pppTagihanJalankan, along with a block that calls WelnonexRepository.restoreFromIsolir.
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
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.util.TagihanPelanggan
import com.welnonex.mobile.util.TagihanRingkasan
import kotlinx.coroutines.CoroutineScope

/**
 * All state is hoisted from the caller as MutableState, so this composable keeps none of its own
 * and passes the holders through unchanged.
 */
@Composable
internal fun RestoreIsolirButton(
    scope: CoroutineScope,
    context: Context,
    row: TagihanPelanggan,
    session: RouterSession,
    bukaFor: MutableState<TagihanPelanggan?>,
    busyId: MutableState<String?>,
    menyegarkan: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    items: MutableState<List<TagihanPelanggan>>,
    ringkasan: MutableState<TagihanRingkasan>,
    error: MutableState<String?>,
) {
    // bukaFor is set to null before pppTagihanJalankan is called, so it is cleared on every click
    // whatever the action's outcome.
    Button(
        onClick = {
            bukaFor.value = null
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
                // This block is only handed over, not run here; it uses the same session and
                // secret id that the row supplies above.
                WelnonexRepository.restoreFromIsolir(session, row.secret.id)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
    ) {
        Text("Buka isolir")
    }
}
