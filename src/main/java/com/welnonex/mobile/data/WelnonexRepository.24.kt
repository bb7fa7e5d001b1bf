package com.welnonex.mobile.data

import com.welnonex.mobile.api.RosCommand
import com.welnonex.mobile.api.RosResponse
import com.welnonex.mobile.api.RouterOsApi
import com.welnonex.mobile.util.RemoteIp
import com.welnonex.mobile.util.TagSecret

object WelnonexRepository {

    private val client = ApiClient()

    /**
     * Metadata form PPP user baru/edit: daftar profil + saran remote address
     * berikutnya (lewat `RemoteIp.suggest`) dari remote address secret yang ada.
     */
    suspend fun pppFormMeta(session: RouterSession): PppFormMeta {
        val api = client.ensure(session)
        val res = api.commBatch(
            listOf(
                RosCommand("/ppp/profile/print", listOf(".proplist" to "name")),
                RosCommand("/ppp/secret/print", listOf(".proplist" to "remote-address")),
            )
        )
        // getOrNull keeps a short batch result from throwing. Missing or blank values are dropped,
        // so either list may be empty.
        val profiles =
            res.getOrNull(0)?.rows?.mapNotNull { it["name"]?.takeIf { v -> v.isNotBlank() } } ?: emptyList()
        val remote = res.getOrNull(1)?.rows?.mapNotNull { it["remote-address"]?.takeIf { v -> v.isNotBlank() } }
            ?: emptyList()
        return PppFormMeta(profiles, RemoteIp.suggest(remote))
    }

    /**
     * Peta nama profil PPP → harga, dihitung dari komentar profil dengan
     * `profilePrice`.
     */
    suspend fun pppProfilePrices(session: RouterSession): Map<String, Int> {
        val api = client.ensure(session)
        val res = api.comm("/ppp/profile/print", listOf(".proplist" to "name,comment"))
        // Rows without a name are skipped. If two profiles share a name, toMap keeps the last
        // one's price.
        return res.rows.mapNotNull { row ->
            val name = row["name"] ?: return@mapNotNull null
            name to profilePrice(row["comment"].orEmpty())
        }.toMap()
    }

    /**
     * Snapshot tagihan dalam SATU koneksi ROS: source script penagih (→ `grace`,
     * default 3), daftar `/ppp/secret/print` penuh, nama `/ppp/active/print`,
     * dan harga profil dari komentar `/ppp/profile/print`.
     */
    suspend fun tagihanSnapshot(session: RouterSession): TagihanSnapshot {
        val api = client.ensure(session)
        // Results are read by position, so r[0] to r[3] must stay in the same order as these
        // commands.
        val r = api.commBatch(
            listOf(
                RosCommand("/system/script/print", listOf("?name" to BILLING_SCRIPT_NAME, ".proplist" to "name,source")),
                RosCommand("/ppp/secret/print", listOf(".proplist" to ".id,name,password,profile,service,local-address,remote-address,comment,disabled")),
                RosCommand("/ppp/active/print", listOf(".proplist" to "name")),
                RosCommand("/ppp/profile/print", listOf(".proplist" to "name,comment")),
            )
        )
        // The billing script's source is scanned for ":local grace N". If the script is absent,
        // lacks that line, or N overflows Int, grace falls back to 3.
        val grace = Regex(":local grace (\\d+)").find(r[0].first?.get("source").orEmpty())
            ?.groupValues?.get(1)?.toIntOrNull() ?: 3
        val rows = r[1].rows.map { PppSecret.from(it) }
        // Only names are kept, as a set, so several active sessions of one user collapse into one
        // entry.
        val active = r[2].rows.mapNotNull { it["name"] }.toSet()
        val profileRows = r[3].rows
        val prices = profileRows.mapNotNull { row ->
            val name = row["name"] ?: return@mapNotNull null
            name to TagSecret.price(row["comment"].orEmpty())
        }.toMap()
        return TagihanSnapshot(rows, active, prices, grace)
    }

    /**
     * Daftar user PPP + peta harga profil sekaligus dalam SATU koneksi ROS
     * (`commBatch`).
     */
    suspend fun pppSecretsWithPrices(session: RouterSession): Pair<List<PppSecret>, Map<String, Int>> {
        val api = client.ensure(session)
        // Destructuring relies on the secret query coming first and the profile query second.
        val (secRes, profRes) = api.commBatch(
            listOf(
                RosCommand("/ppp/secret/print", listOf(".proplist" to ".id,name,password,profile,service,local-address,remote-address,comment,disabled")),
                RosCommand("/ppp/profile/print", listOf(".proplist" to "name,comment")),
            )
        )
        val rows = secRes.rows.map { PppSecret.from(it) }
        val prices = profRes.rows.mapNotNull { row ->
            val name = row["name"] ?: return@mapNotNull null
            name to profilePrice(row["comment"].orEmpty())
        }.toMap()
        return rows to prices
    }

    /** Satu langkah diagnostik: judul, berhasil atau tidak, dan detailnya. */
    data class DiagStep(val title: String, val ok: Boolean, val detail: String)

    /** Hasil pemasangan isolir: berhasil atau tidak, daftar pesan, dan status akhir. */
    data class IsolirInstallResult(
        val ok: Boolean,
        val messages: List<String>,
        val status: IsolirSetupStatus,
    )

}
