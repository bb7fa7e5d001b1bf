/*
 * Turns the voucher form state into one `generateUsers` call on the router session. If vouchers
 * come back, it records them in `AppState` as the last batch and in the batch history, then opens
 * the voucher screen. Every path ends with a toast and clears `busy`.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.GeneratedVoucher
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.UserProfile

suspend fun generateVouchers(
    session: RouterSession,
    count: Int,
    len: Int,
    batchPreview: String,
    dataLimit: MutableState<String>,
    dataUnit: MutableState<String>,
    server: MutableState<String>,
    userMode: MutableState<String>,
    charType: MutableState<String>,
    prefix: MutableState<String>,
    profile: MutableState<String>,
    timeLimit: MutableState<String>,
    comment: MutableState<String>,
    profiles: MutableState<List<UserProfile>>,
    busy: MutableState<Boolean>
) {
    try {
        // Empty or non-numeric input becomes 0.0, so the byte limit sent is "0".
        val dlNum = dataLimit.value.toDoubleOrNull() ?: 0.0
        // Any unit other than "GB" is treated as MB. For example, 1.5 GB gives 1.5 × 1073741824 =
        // 1610612736 bytes.
        val mult = if (dataUnit.value == "GB") 1024L * 1024 * 1024 else 1024L * 1024
        // `toLong` truncates the fraction, so 0.3 MB gives 314572 bytes.
        val totalBytes = (dlNum * mult).toLong().toString()
        // Prefix, time limit and comment are trimmed before sending. Count and length are passed
        // unchanged.
        val result = WelnonexRepository.generateUsers(
            session, count,
            server.value,
            userMode.value, charType.value, len, prefix.value.trim(), profile.value,
            timeLimit.value.trim(), totalBytes,
            comment.value.trim()
        )
        // Saving and navigation happen only when vouchers came back. The toast below runs either
        // way.
        if (result.vouchers.isNotEmpty()) {
            val dibuat = result.vouchers.map { GeneratedVoucher(it.first, it.second) }
            AppState.lastGenerated = dibuat
            AppState.lastGenerateBatch = batchPreview
            // The profile is matched by exact name. With no match, validity is "" and price is 0.
            val prof = profiles.value.firstOrNull { it.name == profile.value }
            AppState.lastGenerateProfile = profile.value to (prof?.validity ?: "")
            // A price that does not parse as an integer is stored as 0.
            AppState.lastGeneratePrice = prof?.price?.toIntOrNull() ?: 0
            // Simpan otomatis ke riwayat batch voucher
            AppState.rememberVoucherBatch(batchPreview, profile.value, prof?.validity ?: "", prof?.price?.toIntOrNull() ?: 0, session.currency, dibuat)
            AppState.push(Screen.Voucher)
        }
        // A successful result gets the batch code appended to its message.
        AppState.toast(if (result.ok) "${result.message} · batch $batchPreview" else result.message)
    } catch (e: Exception) {
        AppState.toast("Error: ${e.message}")
    }
    // This runs after both success and a caught exception, so the form is re-enabled either way.
    busy.value = false
}
