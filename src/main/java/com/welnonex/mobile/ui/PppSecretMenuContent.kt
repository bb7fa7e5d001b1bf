/*
 * Fills the "⋮" dropdown for one PPP secret, and every item closes the menu first by clearing
 * menuFor. Edit and Detail only change shared UI state: the chosen secret goes into AppState or
 * detailFor. Toggle and delete call the repository in the given coroutine scope, show the returned
 * message as a toast, then reload the list through loadPppSecrets with the same state holders.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.PppSecret
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.util.Akses
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Konten menu "⋮" PPP secret: Edit, Detail, Aktifkan/Nonaktifkan, Hapus.
@Composable
internal fun ColumnScope.PppSecretMenuContent(
    secret: PppSecret,
    scope: CoroutineScope,
    session: RouterSession,
    menuFor: MutableState<PppSecret?>,
    detailFor: MutableState<PppSecret?>,
    items: MutableState<List<PppSecret>>,
    prices: MutableState<Map<String, Int>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
            // When the role check fails the Edit item is left out of the menu entirely rather than
            // shown disabled; editingPppSecret is set before the push, so it already holds this
            // secret when the edit screen opens.
            if (Akses.aksiPemilik(AppState.roleSekarang, "edit_ppp_secret")) DropdownMenuItem(text = {
                Text("Edit")
            }, onClick = {
                menuFor.value = null; AppState.editingPppSecret = secret;
                AppState.push(Screen.EditPppSecret)
            })
            DropdownMenuItem(text = {
                Text("Detail")
            }, onClick = { menuFor.value = null; detailFor.value = secret })
            // The label follows the current state, and the request sends its negation, e.g.
            // disabled=true shows "Aktifkan" and sends false.
            DropdownMenuItem(
                text = { Text(if (secret.disabled) "Aktifkan" else "Nonaktifkan") },
                onClick = {
                    menuFor.value = null
                    scope.launch {
                        // The first value of the returned pair is ignored, so the toast and the
                        // reload happen whatever the outcome, and the row then reflects the
                        // reloaded data.
                        val (_, pesan) = WelnonexRepository.setSecretDisabled(
                            session, secret.id, !secret.disabled
                        ); AppState.toast(pesan); loadPppSecrets(
                        scope, session, items, prices, error, loading
                    )
                    }
                },
            )
            // The menu is closed before the PIN prompt is requested.
            DropdownMenuItem(text = {
                Text("Hapus")
            }, onClick = {
                menuFor.value = null
                // Hapus hanya setelah PIN admin dikonfirmasi.
                AppState.mintaPinAdmin("Hapus PPP secret " + secret.name + " dari router?") {
                    // The coroutine is started from inside the PIN callback, using the scope
                    // passed into this composable.
                    scope.launch {
                        // Same sequence as the toggle: the message is toasted, then the list is
                        // reloaded.
                        val (_, pesan) = WelnonexRepository.removeSecret(
                            session, secret.id
                        ); AppState.toast(pesan); loadPppSecrets(
                        scope, session, items, prices, error, loading
                    )
                    }
                }
            })
}
