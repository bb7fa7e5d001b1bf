package com.welnonex.mobile.data

// This part restores a PPP secret from its isolated state: it reads the saved profile and addresses
// from the secret's comment, writes them back, and then kicks the active session. Members used here
// but declared in other parts of the class:
//   private suspend fun kickActivePpp(api: RouterOsApi, name: String)
class WelnonexRepository {

    companion object {
        private val client = ApiClient()
    }

    /**
     * Pulihkan user dari isolir.
     *
     * Secret dicari lewat `.id`; kalau tidak ketemu dan id tidak kosong, dicari ulang lewat
     * filter nama (`?name`). Profile asal diambil dari marker [OldProfile:..] di comment
     * (kalau tidak ada / kosong dipakai [fallbackProfile]), comment dibersihkan dari marker
     * ISOLIR / [Old*], lalu `local-address` / `remote-address` dipulihkan dari [OldLocal:..] /
     * [OldRemote:..] atau di-`unset` kalau kosong atau 0.0.0.0. Terakhir sesi aktif diputus.
     */
    suspend fun restoreFromIsolir(session: RouterSession, id: String, fallbackProfile: String): Pair<Boolean, String> {
        val api = client.ensure(session)

        // 1) Ambil secret-nya — .id dulu, kalau tidak ketemu cari ulang pakai NAMA.
        val bySid = api.comm("/ppp/secret/print", listOf("?.id" to id))
        var secret = bySid.rows.firstOrNull()
        var realId = id
        if (secret == null && id.isNotBlank()) {
            // Tidak ketemu lewat .id → coba anggap id sebagai nama secret.
            val byName = api.comm("/ppp/secret/print", listOf("?name" to id))
            secret = byName.rows.firstOrNull()
        }
        secret ?: return false to "Secret tidak ditemukan"
        // When the secret was found by name, id holds the name, so the router's real .id is used
        // for every set and unset below.
        secret[".id"]?.let { realId = it }

        val comment = secret["comment"].orEmpty()
        // 2) Parse comment — cari marker [OldProfile:..], [OldLocal:..] & [OldRemote:..].
        val origProfile = Regex("""\[OldProfile:(.*?)\]""").find(comment)?.groupValues?.get(1)?.trim()
            ?.takeIf { it.isNotBlank() } ?: fallbackProfile
        // Only the first marker is read, and unlike the profile the address is not trimmed.
        val oldLocal  = Regex("""\[OldLocal:(.*?)\]""").find(comment)?.groupValues?.get(1).orEmpty()
        val oldRemote = Regex("""\[OldRemote:(.*?)\]""").find(comment)?.groupValues?.get(1).orEmpty()
        val cleanComment = comment
            .replace(Regex("""ISOLIR\s*"""), "")
            .replace(Regex("""\[OldProfile:.*?\]\s*"""), "")
            .replace(Regex("""\[OldLocal:.*?\]\s*"""), "")
            .replace(Regex("""\[OldRemote:.*?\]\s*"""), "").trim()

        // 3) Pulihkan profile + comment yang sudah dibersihkan.
        val c = api.comm("/ppp/secret/set",
            listOf(".id" to realId, "profile" to origProfile, "comment" to cleanComment))
        // This returns before the addresses are touched, so a rejected set leaves the isolated
        // addresses in place.
        if (!c.ok) return false to "Gagal memulihkan: " + (c.traps.firstOrNull() ?: "router menolak")

        // 4) Pulihkan alamat lama, atau `unset` kalau kosong / 0.0.0.0; kegagalan diabaikan.
        if (!oldLocal.isNullOrBlank() && oldLocal != "0.0.0.0") {
            runCatching { api.comm("/ppp/secret/set", listOf(".id" to realId, "local-address" to oldLocal)) }
        } else runCatching { api.comm("/ppp/secret/unset", listOf("numbers" to realId, "value-name" to "local-address")) }
        if (!oldRemote.isNullOrBlank() && oldRemote != "0.0.0.0") {
            runCatching { api.comm("/ppp/secret/set", listOf(".id" to realId, "remote-address" to oldRemote)) }
        } else runCatching { api.comm("/ppp/secret/unset", listOf("numbers" to realId, "value-name" to "remote-address")) }

        // 5) Putuskan sesi PPP aktif user tersebut.
        val uname = secret["name"] ?: ""
        // The kick runs after the secret is updated so the next login gets the restored profile
        // and addresses; a secret without a name passes an empty string.
        kickActivePpp(api, uname)
        return true to "User dipulihkan ke profile $origProfile"
    }

}
