package com.welnonex.mobile.data

// Part of the WelnonexRepository object: the routine that moves a PPP secret to the isolir
// profile, clears its addresses, drops its active sessions and adds their IPs as isolir addresses.
// Members used here that are declared in other parts of the object:
//   suspend fun resolveIsolirProfile(session: RouterSession): String?
//   private suspend fun clearAddressField(api: RouterOsApi, id: String, field: String)
//   private suspend fun addIsolirAddress(api: RouterOsApi, ip: String)
object WelnonexRepository {

  private val client = ApiClient()

  // Isolir = pindah profile + kosongkan local&remote address
  suspend fun moveToIsolir(session: RouterSession, id: String, originalProfile: String, isolirProfile: String): Pair<Boolean, String> {
      val api = client.ensure(session)
      // Looks up by .id first, then treats the argument as a secret name. A blank id skips the
      // name query.
      val sec = api.comm("/ppp/secret/print", listOf("?.id" to id)).rows.firstOrNull()
          ?: (if (id.isNotBlank()) api.comm("/ppp/secret/print", listOf("?name" to id)).rows.firstOrNull() else null)
          ?: return Pair(false, "Secret tidak ditemukan")
      // Falls back to the given id when the row has no .id field.
      val secretId = sec[".id"] ?: id
      val name = sec["name"] ?: ""
      val oldLocal = sec["local-address"] ?: ""
      val oldRemote = sec["remote-address"] ?: ""
      val oldComment = sec["comment"] ?: ""

      // Profile tujuan: pakai argumen, kalau kosong cari otomatis di router
      val target = isolirProfile.ifBlank { resolveIsolirProfile(session) ?: "" }
      if (target.isBlank()) return Pair(false,
          "Profile isolir tidak ditemukan di router. Buat dulu profile PPP bernama \"isolir\" (atau \"profile-isolir\").")

      // Simpan info lama sekali saja di komentar
      val newComment = if (!oldComment.contains("ISOLIR", ignoreCase = true))
        "ISOLIR [OldProfile:$originalProfile] [OldLocal:$oldLocal] [OldRemote:$oldRemote] $oldComment".trim()
      else oldComment

      // 1) Ganti profile + simpan info lama di komentar (alamat belum disentuh)
      val set = api.comm("/ppp/secret/set",
          listOf(".id" to secretId, "profile" to target, "comment" to newComment))
      // Aborts before any address is cleared, so a rejected set leaves the secret unchanged.
      if (!set.ok) return Pair(false, "Gagal mengisolir: ${set.traps.firstOrNull() ?: "router menolak"}")

      // 2) KOSONGKAN local-address & remote-address; kegagalan diabaikan.
      try { clearAddressField(api, secretId, "local-address") } catch (_: Throwable) {}
      try { clearAddressField(api, secretId, "remote-address") } catch (_: Throwable) {}

      // 3) Drop sesi aktif; kumpulkan IP klien aktif dulu.
      val activeClientIps = ArrayList<String>()
      // IPs are collected before each session is removed because the address is gone once the
      // session drops. If an error stops the loop, later sessions stay up, but IPs already
      // collected are still added in step 4.
      try {
        api.comm("/ppp/active/print", listOf("?name" to name)).rows.forEach {
          val ip = it["address"] ?: ""
          if (ip.isNotBlank()) activeClientIps.add(ip)
          api.comm("/ppp/active/remove", listOf(".id" to (it[".id"] ?: "")))
        }
      } catch (_: Throwable) {}

      // 4) Tambahkan IP aktif klien sebagai alamat isolir (jika ada)
      for (ip in activeClientIps) addIsolirAddress(api, ip)

      // Reports success even if clearing addresses or dropping sessions failed, since those errors
      // are swallowed.
      return Pair(true, "$name dipindah ke profile $target")
    }

}
