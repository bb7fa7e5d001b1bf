package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession

/** Connect to a saved session and update [AppState] (selection + live info). */
internal suspend fun connectSession(
    s: RouterSession,
    status: SnapshotStateMap<String, String>,
    diag: MutableState<Pair<RouterSession, List<WelnonexRepository.DiagStep>>?>,
    connecting: MutableState<String?>,
) {
    val (ok, info) = WelnonexRepository.connectAndIdentify(s)
    // Port sebenarnya yang berhasil (bisa berbeda dari yang tersimpan kalau
    // connectAndIdentify melakukan auto-fallback).
    val resolvedPort = WelnonexRepository.consumeResolvedPort()
    // A resolved port is used only on success, so a failed fallback never overwrites the stored
    // port.
    val effective = if (ok && resolvedPort != null) s.copy(port = resolvedPort) else s
    // Simpan port yang berhasil ke DB supaya koneksi berikutnya langsung ke
    // port yang benar.
    if (ok && resolvedPort != null) AppState.upsertSession(effective)
    if (ok) {
        val portNote = if (resolvedPort != null) " (port $resolvedPort)" else ""
        AppState.toast("Terhubung ke ${effective.name}$portNote")
        status[s.id] = "Berhasil: terhubung ke ${effective.name}$portNote"
        AppState.updateSelectedInfo(info, "")
        // Info is updated before selection so the newly selected session already shows its live
        // info.
        AppState.selectSession(effective)
    } else {
        AppState.toast("Gagal koneksi: $info")
        status[s.id] = "Gagal koneksi: $info"
        // Jalankan diagnostik otomatis supaya user langsung tahu penyebabnya.
        diag.value = s to WelnonexRepository.deepCheck(s)
    }
    // The connecting flag is cleared on both outcomes so the UI never stays in a busy state.
    connecting.value = null
}
