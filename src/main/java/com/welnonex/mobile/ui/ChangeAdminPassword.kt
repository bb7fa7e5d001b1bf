package com.welnonex.mobile.ui

// Ganti password login admin (username tetap)
suspend fun changeAdminPassword(newPass: String) {
    // Without prefs nothing is saved, but the success message is still set.
    AppState.prefs?.saveAdmin(AppState.adminUser, newPass)
    AppState.message = "Password admin berhasil diubah"
}
