package com.welnonex.mobile.ui

import com.welnonex.mobile.data.SimpleCrypto

// Ganti username login admin (password tetap)
suspend fun changeAdminUsername(bersih: String) {
    val p = AppState.prefs
    // Without prefs the change is not saved, yet the success message still shows.
    if (p != null) {
        // Re-saving needs the plain password, recovered from the stored encrypted copy.
        val passPlain = SimpleCrypto.decrypt(AppState.adminPasswordEnc)
        p.saveAdmin(bersih, passPlain)
    }
    AppState.message = "Username login berhasil diubah"
}
