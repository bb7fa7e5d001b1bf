package com.welnonex.mobile.ui

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.util.TagihanPelanggan

/** Pindah secret PPP ke profil isolir; bila berhasil, pastikan setup isolir tersedia. */
class MoveToIsolirAction(
    private val session: RouterSession,
    private val row: TagihanPelanggan,
) {
    suspend operator fun invoke(): Pair<Boolean, String> {
        val hasil = WelnonexRepository.moveToIsolir(session, row.secret.id, row.secret.profile)
        // Isolir setup is ensured only after a successful move; a failed move returns its result
        // without touching the setup.
        if (hasil.first) AppState.ensureIsolirSetup { }
        return hasil
    }
}
