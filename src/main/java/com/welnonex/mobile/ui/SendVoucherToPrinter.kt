/*
 * Runs the Bluetooth voucher print on the IO dispatcher while the busy flag is set, then turns the
 * returned code into a toast. The code is 1 for sent, -1 for no paired printer, and 0 for any
 * failure.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendVoucherToPrinter(
    busy: MutableState<Boolean>,
    session: RouterSession,
    profiles: MutableState<List<UserProfile>>,
    profile: MutableState<String>,
    userName: MutableState<String>,
    password: MutableState<String>,
    timeLimit: MutableState<String>,
    comment: MutableState<String>
) {
    busy.value = true
    // Printer lookup and printing block, so they run off the calling thread.
    val ok = withContext(Dispatchers.IO) {
        // Any exception becomes 0 and falls through to the failure toast.
        runCatching {
            printVoucherOverBluetooth(
                session = session,
                profiles = profiles,
                profile = profile,
                userName = userName,
                password = password,
                timeLimit = timeLimit,
                comment = comment
            )
        }.getOrDefault(0)
    }
    busy.value = false
    AppState.toast(
        when (ok) {
            1 -> "Voucher dikirim ke printer"
            -1 -> "Tidak ada printer Bluetooth yang pairing"
            else -> "Gagal cetak Bluetooth"
        }
    )
}
