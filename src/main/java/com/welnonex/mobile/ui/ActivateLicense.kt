package com.welnonex.mobile.ui

import com.welnonex.mobile.data.license.LicenseRepository

// Aktivasi lisensi di HP ini
suspend fun activateLicense(code: String, device: String, onDone: (Boolean, String) -> Unit) {
    try {
        val lic = LicenseRepository.activate(code, device)
        // Stored before AppState.license is set, so a failed save leaves the in-memory license
        // unchanged and reports failure.
        AppState.prefs?.saveLicense(LicenseRepository.toStorage(lic))
        AppState.license = lic
        onDone(true, "Lisensi berhasil diaktifkan di HP ini")
    } catch (e: Exception) { onDone(false, e.message ?: "Aktivasi gagal") }
}
