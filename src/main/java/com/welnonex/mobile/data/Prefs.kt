/*
 * Persists the app's settings and records in a single Preferences DataStore, mostly as JSON text
 * or comma-joined strings under string keys. Each read is a Flow that maps every DataStore
 * snapshot through a parser, so any edit re-emits the freshly decoded value to collectors. Each
 * save builds the full JSON for its list and replaces the stored value in one edit, so callers
 * pass the complete list, not a change. The parsers turn absent, blank or undecodable data into an
 * empty list instead of throwing. Two one-time migrations each set their own flag inside the same
 * edit that does the work.
 */
package com.welnonex.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.welnonex.mobile.util.Accounts
import com.welnonex.mobile.util.UserRole
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * The preferencesDataStore delegate yields one DataStore per file name in the process, so every
 * Prefs instance reads and writes the same store through this property.
 */
val Context.dataStore: DataStore<Preferences>
        by preferencesDataStore(name = "welnonex_prefs")

/**
 * Menyimpan status login, kredensial admin (password ENKRIPSI) dan daftar session router.
 */
class Prefs(private val context: Context) {

    // Stays false until setLoggedIn(true) is written; clearing data or a fresh install reads as
    // logged out.
    val loggedIn: Flow<Boolean> = context.dataStore.data.map { it[KEY_LOGGED_IN] ?: false }

    // Falls back to the default user when the admin record is absent, blank, not valid JSON, or
    // has no "user" field. For example, a stored value of {"password":"x"} yields the default
    // user.
    val adminUser: Flow<String> = context.dataStore.data.map { prefs ->
        val raw = prefs[KEY_ADMIN]
        if (raw.isNullOrBlank()) DEFAULT_ADMIN_USER
        else runCatching { JSONObject(raw).optString("user", DEFAULT_ADMIN_USER) }.getOrDefault(DEFAULT_ADMIN_USER)
    }

    // This emits the stored encrypted form, or the encrypted default password when there is no
    // record or it cannot be parsed.
    val adminPasswordEnc: Flow<String> = AdminPasswordFlow(context.dataStore.data)

    // Every emission re-parses the whole stored array, so a value that fails to decode shows up as
    // an empty list, not an error.
    val sessions: Flow<List<RouterSession>> = context.dataStore.data.map { prefs ->
        parseSessions(prefs[KEY_SESSIONS])
    }

    // Emits null once setSelectedSession(null) removes the key; the id is not checked against the
    // stored sessions list.
    val selectedSessionId: Flow<String?> = context.dataStore.data.map { it[KEY_SELECTED] }

    // Same decoding path as sessions: absent or undecodable data gives an empty list.
    val sales: Flow<List<SaleRecord>> = context.dataStore.data.map { prefs ->
        parseSales(prefs[KEY_SALES])
    }

    /** Riwayat pembayaran tagihan PPP. */
    val pppPayments: Flow<List<PppPaymentRecord>> = context.dataStore.data.map { prefs ->
        parsePppPayments(prefs[KEY_PPP_PAYMENTS])
    }

    // Records missing an account take the default account that parseExpenses supplies.
    val expenses: Flow<List<ExpenseRecord>> = context.dataStore.data.map { prefs ->
        parseExpenses(prefs[KEY_EXPENSES])
    }

    // The license is handed back exactly as saveLicense stored it; it is not parsed or checked
    // here.
    val license: Flow<String?> = context.dataStore.data.map { it[KEY_LICENSE] }

    // Element decoding is delegated to CustomerPlace.from; if any element throws, parseCustomers
    // returns an empty list for the whole array.
    val customers: Flow<List<CustomerPlace>> = context.dataStore.data.map { prefs ->
        parseCustomers(prefs[KEY_CUSTOMERS])
    }

    /** Mapping infrastruktur jaringan. */
    val fiberNodes: Flow<List<FiberNode>> = context.dataStore.data.map { prefs ->
        parseFiberNodes(prefs[KEY_FIBER_NODES])
    }

    /** History batch generate voucher. */
    val voucherBatches: Flow<List<VoucherBatchEntry>> = context.dataStore.data.map { prefs ->
        parseVoucherBatches(prefs[KEY_VOUCHER_BATCHES])
    }

    /** Template isolir. */
    val isolirTemplate: Flow<IsolirTemplate> = context.dataStore.data.map { prefs ->
        val raw = prefs[KEY_ISOLIR_TPL]
        // An absent or blank value gives the default IsolirTemplate(); a stored object missing a
        // field gets an empty string for that field.
        if (raw.isNullOrBlank()) IsolirTemplate()
        else {
            val o = JSONObject(raw)
            IsolirTemplate(
                bank = o.optString("bank", ""),
                account = o.optString("account", ""),
                accountName = o.optString("accountName", ""),
                phone = o.optString("phone", ""),
                info = o.optString("info", "")
            )
        }
    }

    /** Session yang sudah menyelesaikan alur Setup Isolir sekali jalan. */
    val isolirSetupSessions: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        prefs[KEY_ISOLIR_SETUP]
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            ?: emptySet()
    }

    /** Toggle fetur notifikasi pengguna hotspot offline. */
    val offlineNotify: Flow<Boolean> = context.dataStore.data.map { it[KEY_OFFLINE_NOTIFY] ?: false }

    /** Username hotspot yang sedang dianggap offline (untuk deteksi pemulihan). */
    val knownOffline: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        prefs[KEY_KNOWN_OFFLINE]?.split(",")?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
    }

    // Reads false until setOfflineKnownReady(true) has been written.
    val offlineKnownReady: Flow<Boolean> = context.dataStore.data.map { it[KEY_KNOWN_READY] ?: false }

    /** Millis cek terakhir (disimpan sebagai teks). */
    val offlineLastCheck: Flow<Long> = context.dataStore.data.map { it[KEY_LAST_CHECK]?.toLongOrNull() ?: 0L }

    // Read back through offlineNotify, which treats a missing key as false.
    suspend fun setOfflineNotify(value: Boolean) {
        context.dataStore.edit { it[KEY_OFFLINE_NOTIFY] = value }
    }

    // Names are joined with commas and no escaping, so a name that contains a comma reads back as
    // two entries. An empty set is stored as an empty string, which knownOffline turns back into
    // an empty set.
    suspend fun saveKnownOffline(names: Set<String>) {
        context.dataStore.edit {
            it[KEY_KNOWN_OFFLINE] = names.joinToString(",")
        }
    }

    // Pairs with offlineKnownReady, which reads false until this writes true.
    suspend fun setOfflineKnownReady(value: Boolean) {
        context.dataStore.edit { it[KEY_KNOWN_READY] = value }
    }

    // Stored as decimal text under a string key; offlineLastCheck parses it with toLongOrNull, so
    // 1500 is written as "1500" and read back as 1500L, while text that is not a number reads as
    // 0.
    suspend fun setOfflineLastCheck(millis: Long) {
        context.dataStore.edit { it[KEY_LAST_CHECK] = millis.toString() }
    }

    // Only the flag is written; the admin record and the users list are left as they are.
    suspend fun setLoggedIn(value: Boolean) {
        context.dataStore.edit { it[KEY_LOGGED_IN] = value }
    }

    /** Toggle fetur notifikasi tagihan akan datang. */
    val tagihanNotify: Flow<Boolean> = context.dataStore.data.map { it[KEY_TAGIHAN_NOTIFY] ?: true }

    /** Ringkasan tagihan akan datang. */
    val tagihanRingkas: Flow<String?> = context.dataStore.data.map { it[KEY_TAGIHAN_RINGKAS] }

    /** Tanggal pengingat harian terakhir. */
    val tagihanNotifTanggal: Flow<String?> = context.dataStore.data.map { it[KEY_TAGIHAN_NOTIF_TGL] }

    // A missing key reads as true in tagihanNotify, so writing false is the only way to turn
    // reminders off.
    suspend fun setTagihanNotify(value: Boolean) {
        context.dataStore.edit { it[KEY_TAGIHAN_NOTIFY] = value }
    }

    // Stored verbatim with no validation; tagihanRingkas hands the same text back.
    suspend fun saveTagihanRingkas(json: String) {
        context.dataStore.edit { it[KEY_TAGIHAN_RINGKAS] = json }
    }

    // Stored as given; tagihanNotifTanggal emits it unchanged.
    suspend fun setTagihanNotifTanggal(tanggal: String) {
        context.dataStore.edit { it[KEY_TAGIHAN_NOTIF_TGL] = tanggal }
    }

    // Overwrites any earlier license in one edit.
    suspend fun saveLicense(json: String) {
        context.dataStore.edit { it[KEY_LICENSE] = json }
    }

    // Removing the key, not writing an empty string, makes license emit null afterwards.
    suspend fun clearLicense() {
        context.dataStore.edit { it.remove(KEY_LICENSE) }
    }

    /** Simpan daftar tempat pelanggan. */
    suspend fun saveCustomers(list: List<CustomerPlace>) {
        // Field names written here are the ones parseCustomers hands to CustomerPlace.from, so a
        // rename must change both sides.
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().apply {
                put("id", it.id); put("name", it.name); put("phone", it.phone)
                put("address", it.address); put("note", it.note); put("lat", it.lat); put("lon", it.lon)
                put("pppName", it.pppName); put("hubId", it.hubId)
            })
        }
        // Replaces the whole stored list; passing an empty list clears all customers.
        context.dataStore.edit { it[KEY_CUSTOMERS] = arr.toString() }
    }

    /** Simpan daftar titik infrastruktur. */
    suspend fun saveFiberNodes(list: List<FiberNode>) {
        // The node type is written as its name string, and the whole list replaces the stored one.
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().apply {
                put("id", it.id); put("type", it.type.name); put("name", it.name)
                put("lat", it.lat); put("lon", it.lon)
                put("capacity", it.capacity); put("used", it.used); put("note", it.note)
                put("dari", it.dari)
            })
        }
        context.dataStore.edit { it[KEY_FIBER_NODES] = arr.toString() }
    }

    /** History generate voucher — dibatasi lewat [VoucherBatchEntry.batasi]. */
    suspend fun saveVoucherBatches(list: List<VoucherBatchEntry>) {
        // The list is first passed through VoucherBatchEntry.batasi, and only the batches it
        // returns are written.
        val arr = JSONArray()
        VoucherBatchEntry.batasi(list).forEach { batch ->
            arr.put(JSONObject().apply {
                put("id", batch.id); put("createdAt", batch.createdAt)
                put("comment", batch.comment); put("profileName", batch.profileName)
                put("validity", batch.validity); put("price", batch.price)
                put("currency", batch.currency)
                // Each batch carries its vouchers as a nested array of username/password objects.
                put("vouchers", JSONArray().apply {
                    batch.vouchers.forEach { v ->
                        put(JSONObject().apply {
                            put("username", v.username); put("password", v.password)
                        })
                    }
                })
            })
        }
        // The array written here is decoded by parseVoucherBatches, one element at a time through
        // VoucherBatchEntry.from.
        context.dataStore.edit { it[KEY_VOUCHER_BATCHES] = arr.toString() }
    }

    // Null becomes "[]" and gives an empty list, while a blank string makes JSONArray throw, which
    // is caught and also gives an empty list. One bad element empties the whole result.
    internal fun parseVoucherBatches(raw: String?): List<VoucherBatchEntry> = try {
        val arr = JSONArray(raw ?: "[]")
        (0 until arr.length()).map { VoucherBatchEntry.from(arr.getJSONObject(it)) }
    } catch (e: Exception) { emptyList() }

    /** Simpan template isolir. */
    suspend fun saveIsolirTemplate(t: IsolirTemplate) {
        // All five template fields are written, including empty ones, so isolirTemplate reads back
        // exactly what was saved.
        val o = JSONObject().apply {
            put("bank", t.bank); put("account", t.account)
            put("accountName", t.accountName); put("phone", t.phone); put("info", t.info)
        }
        context.dataStore.edit { it[KEY_ISOLIR_TPL] = o.toString() }
    }

    /** Tandai session sudah menyelesaikan Setup Isolir. */
    suspend fun markIsolirSetupDone(sessionId: String) {
        // Blank ids are ignored. The read, add and write all happen inside one edit, and DataStore
        // runs edits one after another, so two marks made close together both survive. Marking the
        // same id twice stores it once because the ids are kept in a set.
        if (sessionId.isBlank()) return
        context.dataStore.edit { prefs ->
            val cur = prefs[KEY_ISOLIR_SETUP]?.split(",")?.filter { it.isNotEmpty() }?.toMutableSet()
                ?: mutableSetOf()
            cur.add(sessionId)
            prefs[KEY_ISOLIR_SETUP] = cur.joinToString(",")
        }
    }

    /** Hapus tanda selesai Setup Isolir untuk session ini. */
    suspend fun clearIsolirSetupDone(sessionId: String) {
        // Removing an id that is not present rewrites the same set. When the last id is removed an
        // empty string is stored instead of deleting the key, and isolirSetupSessions reads that
        // back as an empty set.
        context.dataStore.edit { prefs ->
            val cur = prefs[KEY_ISOLIR_SETUP]?.split(",")?.filter { it.isNotEmpty() }?.toMutableSet()
                ?: mutableSetOf()
            cur.remove(sessionId)
            prefs[KEY_ISOLIR_SETUP] = cur.joinToString(",")
        }
    }

    /**
     * Simpan kredensial admin. Password disimpan dalam bentuk ENKRIPSI.
     */
    suspend fun saveAdmin(user: String, password: String) {
        // The whole admin record is rebuilt, with the password passed through
        // SimpleCrypto.encrypt; adminPasswordEnc later emits that stored encrypted text.
        val obj = JSONObject().apply {
            put("user", user)
            put("password", SimpleCrypto.encrypt(password))
        }
        context.dataStore.edit { it[KEY_ADMIN] = obj.toString() }
    }

    // Keeps the current user, taken from the first value of adminUser, which is the default user
    // when nothing is stored.
    suspend fun setAdminPassword(password: String) = saveAdmin(adminUser.first(), password)

    // Decrypts the currently stored password and passes it to saveAdmin, which encrypts it again
    // under the new user. With no stored record, this carries the default password over to the new
    // user.
    suspend fun setAdminUser(user: String) = saveAdmin(user, SimpleCrypto.decrypt(adminPasswordEnc.first()))

    /** Restore dari backup: user + password SUDAH terenkripsi, disimpan apa adanya. */
    suspend fun restoreAdmin(user: String, passwordEnc: String) {
        // The value is stored without passing through encrypt, so the caller must supply text
        // already in SimpleCrypto's encrypted form.
        val obj = JSONObject().apply {
            put("user", user)
            put("password", passwordEnc)
        }
        context.dataStore.edit { it[KEY_ADMIN] = obj.toString() }
    }

    /**
     * Migrasi sekali jalan: apabila [KEY_ADMIN] masih memakai user bawaan lama
     * (`welnonex`), ubah user ke default (`hotspotku`) dengan password lama
     * dipertahankan. Password disimpan ENKRIPSI.
     */
    suspend fun migrateAdminDefault() {
        // The flag is set first, inside the same edit, so the migration runs at most once even
        // when there is nothing to migrate. Because it is one transaction, the flag and the
        // rewritten record are committed together.
        context.dataStore.edit { prefs ->
            if (prefs[KEY_ADMIN_MIGRATED] == true) return@edit
            prefs[KEY_ADMIN_MIGRATED] = true

            val raw = prefs[KEY_ADMIN]
            // An unparseable record is treated as an empty object; its "user" is then an empty
            // string, which never matches the old user, so nothing changes.
            val obj = if (raw.isNullOrBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
            if (obj.optString("user") != LEGACY_ADMIN_USER) return@edit

            // If decryption throws, the record is rewritten with the default password rather than
            // the old one.
            val passSekarang = runCatching { SimpleCrypto.decrypt(obj.optString("password")) }
                .getOrDefault(DEFAULT_ADMIN_PASSWORD)
            // Only the user name changes; the password is encrypted again before it is stored.
            obj.put("user", DEFAULT_ADMIN_USER)
            obj.put("password", SimpleCrypto.encrypt(passSekarang))
            prefs[KEY_ADMIN] = obj.toString()
        }
    }

    /** Daftar akun multi-pengguna (lihat [AppUser]). PIN di dalamnya SUDAH ter-hash. */
    val users: Flow<List<AppUser>> = context.dataStore.data.map { prefs ->
        parseUsers(prefs[KEY_USERS])
    }

    /** Id akun yang sedang aktif (null = belum memilih akun). */
    val activeUserId: Flow<String?> = context.dataStore.data.map { it[KEY_ACTIVE_USER] }

    // Each account is serialized by AppUser.toJson, and the array replaces the stored list as a
    // whole.
    suspend fun saveUsers(list: List<AppUser>) {
        val arr = JSONArray()
        list.forEach { arr.put(AppUser.toJson(it)) }
        context.dataStore.edit { it[KEY_USERS] = arr.toString() }
    }

    suspend fun setActiveUserId(id: String?) {
        // Null or blank removes the key, so activeUserId emits null rather than an empty string.
        context.dataStore.edit { it.setActiveUserId(id) }
    }

    /**
     * Migrasi sekali jalan: apabila belum ada daftar akun ([KEY_USERS] kosong),
     * buat AKUN PEMILIK dari kredensial admin lama ([KEY_ADMIN]). PIN dibuat ulang
     * dari password lama (digit-only, min 4). Berjalan sekali (flag [KEY_USERS_MIGRATED]).
     */
    suspend fun migrateUsersFromAdmin() {
        // Guarded by its own flag, set before any work, so the owner account is created at most
        // once per install.
        context.dataStore.edit { prefs ->
            if (prefs[KEY_USERS_MIGRATED] == true) return@edit
            prefs[KEY_USERS_MIGRATED] = true

            // A stored users list that fails to parse also comes back empty from parseUsers, so it
            // is replaced by the owner account below.
            val existing = prefs[KEY_USERS].takeIf { !it.isNullOrBlank() } ?: "[]"
            if (parseUsers(existing).isNotEmpty()) return@edit

            // With no admin record, "{}" gives an empty object, so the user falls back to the
            // default.
            val adminObj = runCatching { JSONObject(prefs[KEY_ADMIN] ?: "{}") }.getOrDefault(JSONObject())
            val user = adminObj.optString("user").ifBlank { DEFAULT_ADMIN_USER }
            // If the stored password cannot be decrypted, the PIN is derived from the default
            // password instead.
            val passLama = runCatching { SimpleCrypto.decrypt(adminObj.optString("password")) }
                .getOrDefault(DEFAULT_ADMIN_PASSWORD)
            // Ambil digit password lama untuk dijadikan PIN (PIN numerik min 4 digit).
            val digit = passLama.filter { it.isDigit() }
            // Digits only, kept to 4–8 characters. For example, "ab12cd34ef567890" has the digits
            // "1234567890", which are cut to "12345678". "a7b9" has "79", which is padded to
            // "7900". A password with no digits gives "0000".
            val pin = when {
                digit.length >= 4 -> digit.take(8)
                digit.isNotEmpty() -> digit.padEnd(4, '0')
                else -> "0000"  // fallback
            }

            // Only the hash produced by AppUser.hash is stored in the account; the plain PIN is
            // not. The owner always gets id "owner", the ADMIN role, and an active status.
            val owner = AppUser(
                id = "owner", nama = user, pinHash = AppUser.hash(pin, "OWNER"),
                role = UserRole.ADMIN, aktif = true, dibuat = System.currentTimeMillis()
            )
            // The new list holds just the owner account.
            prefs[KEY_USERS] = JSONArray().put(AppUser.toJson(owner)).toString()
        }
    }

    // Null becomes "[]" and gives an empty list; a blank or malformed value throws, which is
    // caught and also gives an empty list.
    internal fun parseUsers(raw: String?): List<AppUser> = try {
        val arr = JSONArray(raw ?: "[]")
        (0 until arr.length()).map { AppUser.fromJson(arr.getJSONObject(it)) }
    } catch (e: Exception) { emptyList() }

    // Every RouterSession field is written, and parseSessions reads back the same keys with its
    // own defaults for any that are missing.
    suspend fun saveSessions(list: List<RouterSession>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().apply {
                put("id", it.id); put("name", it.name); put("host", it.host)
                put("port", it.port); put("user", it.user); put("password", it.password)
                put("currency", it.currency); put("identity", it.identity)
                put("version", it.version); put("hotspotName", it.hotspotName)
                put("dnsName", it.dnsName); put("autoLoad", it.autoLoad)
                put("idleTimeout", it.idleTimeout)
                put("trafficInterface", it.trafficInterface)
                put("liveReport", it.liveReport)
            })
        }
        context.dataStore.edit { it[KEY_SESSIONS] = arr.toString() }
    }

    // Null removes the key, so selectedSessionId emits null instead of an empty string.
    suspend fun setSelectedSession(id: String?) {
        context.dataStore.edit {
            if (id == null) it.remove(KEY_SELECTED) else it[KEY_SELECTED] = id
        }
    }

    // Replaces the whole sales list; the numeric fields are read back with optInt, so a missing
    // value becomes 0.
    suspend fun saveSales(list: List<SaleRecord>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().apply {
                put("id", it.id); put("date", it.date); put("time", it.time)
                put("qty", it.qty); put("profile", it.profile)
                put("priceEach", it.priceEach); put("amount", it.amount)
                put("note", it.note)
            })
        }
        context.dataStore.edit { it[KEY_SALES] = arr.toString() }
    }

    // Writes an empty array instead of removing the key; sales then emits an empty list.
    suspend fun clearSales() = saveSales(emptyList())

    // fromRouter is written for every record, and parsePppPayments reads it as false when it is
    // missing.
    suspend fun savePppPayments(list: List<PppPaymentRecord>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().apply {
                put("id", it.id); put("date", it.date); put("time", it.time)
                put("customer", it.customer); put("profile", it.profile)
                put("period", it.period); put("amount", it.amount); put("note", it.note)
                put("fromRouter", it.fromRouter)
            })
        }
        context.dataStore.edit { it[KEY_PPP_PAYMENTS] = arr.toString() }
    }

    // ---------- Sinkron ----------

    val syncKode: Flow<String> = context.dataStore.data.map { it[KEY_SYNC_KODE] ?: "" }
    // Missing sync keys read as false, 0 or 0L, so an install that has never synced starts from
    // sequence 0.
    val syncAutoTerima: Flow<Boolean> = context.dataStore.data.map { it[KEY_SYNC_AUTO_TERIMA] ?: false }
    val syncLastSeq: Flow<Int> = context.dataStore.data.map { it[KEY_SYNC_LAST_SEQ] ?: 0 }
    val syncPushTs: Flow<Long> = context.dataStore.data.map { it[KEY_SYNC_PUSH_TS] ?: 0L }
    val syncLastKirim: Flow<Long> = context.dataStore.data.map { it[KEY_SYNC_LAST_KIRIM] ?: 0L }
    val syncLastTerima: Flow<Long> = context.dataStore.data.map { it[KEY_SYNC_LAST_TERIMA] ?: 0L }
    val syncRingkas: Flow<String?> = context.dataStore.data.map { it[KEY_SYNC_RINGKAS] }

    // The edit itself is delegated to saveSyncKodeEdit, which receives the mutable preferences for
    // the transaction.
    suspend fun saveSyncKode(kode: String) { context.dataStore.edit { saveSyncKodeEdit(it, kode) } }
    // Each sync setter writes one key in its own edit, so saving several of them is not atomic.
    suspend fun saveSyncAutoTerima(on: Boolean) { context.dataStore.edit { it[KEY_SYNC_AUTO_TERIMA] = on } }
    suspend fun saveSyncLastSeq(seq: Int) { context.dataStore.edit { it[KEY_SYNC_LAST_SEQ] = seq } }
    suspend fun saveSyncPushTs(ts: Long) { context.dataStore.edit { it[KEY_SYNC_PUSH_TS] = ts } }
    suspend fun saveSyncLastKirim(ts: Long) { context.dataStore.edit { it[KEY_SYNC_LAST_KIRIM] = ts } }
    suspend fun saveSyncLastTerima(ts: Long) { context.dataStore.edit { it[KEY_SYNC_LAST_TERIMA] = ts } }
    suspend fun saveSyncRingkas(ringkas: String) { context.dataStore.edit { it[KEY_SYNC_RINGKAS] = ringkas } }

    // ---------- Auto-update aplikasi ----------

    /** Pengaturan DEFAULT-ON: aktif kecuali pengguna mematikan secara eksplisit. */
    val autoUpdate: Flow<Boolean> = context.dataStore.data.map { it[KEY_AUTO_UPDATE] ?: true }
    // Reads 0L until saveUpdateLastCheck has been called.
    val updateLastCheck: Flow<Long> = context.dataStore.data.map { it[KEY_UPDATE_LAST_CHECK] ?: 0L }
    val updateLastVersi: Flow<String?> = context.dataStore.data.map { it[KEY_UPDATE_LAST_VERSI] }

    // Writing false is the only way to turn autoUpdate off, because a missing key reads as true.
    suspend fun saveAutoUpdate(on: Boolean) { context.dataStore.edit { it[KEY_AUTO_UPDATE] = on } }
    suspend fun saveUpdateLastCheck(ts: Long) { context.dataStore.edit { it[KEY_UPDATE_LAST_CHECK] = ts } }
    suspend fun saveUpdateLastVersi(versi: String) { context.dataStore.edit { it[KEY_UPDATE_LAST_VERSI] = versi } }

    // The account is written for every record, so parseExpenses uses its fallback only for records
    // that lack the field.
    suspend fun saveExpenses(list: List<ExpenseRecord>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().apply {
                put("id", it.id); put("date", it.date); put("time", it.time)
                put("account", it.account); put("description", it.description)
                put("amount", it.amount); put("note", it.note)
            })
        }
        context.dataStore.edit { it[KEY_EXPENSES] = arr.toString() }
    }

    // Like clearSales, this stores an empty array rather than removing the key.
    suspend fun clearExpenses() = saveExpenses(emptyList())

    // Missing fields fall back per key. For example, {"id":"a","host":"h"} decodes with port 8728,
    // currency "Rp", autoLoad 10, idleTimeout "10", trafficInterface 1 and liveReport "disable".
    // If any element is not an object, getJSONObject throws and the whole result becomes an empty
    // list.
    internal fun parseSessions(raw: String?): List<RouterSession> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        RouterSession(
                            id = o.optString("id"),
                            name = o.optString("name"),
                            host = o.optString("host"),
                            port = o.optInt("port", 8728),
                            user = o.optString("user"),
                            password = o.optString("password"),
                            currency = o.optString("currency", "Rp"),
                            identity = o.optString("identity"),
                            version = o.optString("version"),
                            hotspotName = o.optString("hotspotName"),
                            dnsName = o.optString("dnsName"),
                            autoLoad = o.optInt("autoLoad", 10),
                            idleTimeout = o.optString("idleTimeout", "10"),
                            trafficInterface = o.optInt("trafficInterface", 1),
                            liveReport = o.optString("liveReport", "disable")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // A stored value that cannot be decoded is not removed; it stays in storage and keeps
            // reading as empty until saveSessions overwrites it.
            emptyList()
        }
    }

    // qty, priceEach and amount are read with optInt, so a missing value or one that is not a
    // number becomes 0; the text fields become empty strings.
    internal fun parseSales(raw: String?): List<SaleRecord> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        SaleRecord(
                            id = o.optString("id"),
                            date = o.optString("date"),
                            time = o.optString("time"),
                            qty = o.optInt("qty"),
                            profile = o.optString("profile"),
                            priceEach = o.optInt("priceEach"),
                            amount = o.optInt("amount"),
                            note = o.optString("note")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // A record with no "account" gets Accounts.BEBAN_OPERASIONAL; the other fields follow the same
    // defaults as parseSales.
    internal fun parseExpenses(raw: String?): List<ExpenseRecord> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        ExpenseRecord(
                            id = o.optString("id"),
                            date = o.optString("date"),
                            time = o.optString("time"),
                            account = o.optString("account", Accounts.BEBAN_OPERASIONAL),
                            description = o.optString("description"),
                            amount = o.optInt("amount"),
                            note = o.optString("note")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // fromRouter defaults to false, so records saved without that field read as entered by hand.
    internal fun parsePppPayments(raw: String?): List<PppPaymentRecord> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        PppPaymentRecord(
                            id = o.optString("id"),
                            date = o.optString("date"),
                            time = o.optString("time"),
                            customer = o.optString("customer"),
                            profile = o.optString("profile"),
                            period = o.optString("period"),
                            amount = o.optInt("amount"),
                            note = o.optString("note"),
                            fromRouter = o.optBoolean("fromRouter", false)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Null or blank returns an empty list before any parsing; any exception from
    // CustomerPlace.from also gives an empty list.
    internal fun parseCustomers(raw: String?): List<CustomerPlace> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList { for (i in 0 until arr.length()) add(CustomerPlace.from(arr.getJSONObject(i))) }
        } catch (e: Exception) { emptyList() }
    }

    // Same contract as parseCustomers, with each element decoded by FiberNode.from.
    internal fun parseFiberNodes(raw: String?): List<FiberNode> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList { for (i in 0 until arr.length()) add(FiberNode.from(arr.getJSONObject(i))) }
        } catch (e: Exception) { emptyList() }
    }

    // The defaults here are shared by adminUser, the setters and both migrations.
    companion object {
        const val DEFAULT_ADMIN_USER = "hotspotku"
        const val DEFAULT_ADMIN_PASSWORD = "hotspotku"

        /** Kredensial bawaan LAMA — dipakai migrasi [migrateAdminDefault]. */
        const val LEGACY_ADMIN_USER = "welnonex"

        const val MAX_VOUCHER_BATCHES = 20

        /**
         * The strings passed to these key builders are the names stored on disk, so renaming one
         * leaves existing data under the old name and unread.
         */
        internal val KEY_LOGGED_IN = booleanPreferencesKey("logged_in")
        internal val KEY_ADMIN = stringPreferencesKey("admin")
        internal val KEY_SESSIONS = stringPreferencesKey("sessions")
        internal val KEY_SELECTED = stringPreferencesKey("selected_session")
        internal val KEY_SALES = stringPreferencesKey("sales")
        internal val KEY_PPP_PAYMENTS = stringPreferencesKey("ppp_payments")
        internal val KEY_EXPENSES = stringPreferencesKey("expenses")
        internal val KEY_LICENSE = stringPreferencesKey("license")
        internal val KEY_CUSTOMERS = stringPreferencesKey("customers")
        internal val KEY_FIBER_NODES = stringPreferencesKey("fiber_nodes")
        internal val KEY_VOUCHER_BATCHES = stringPreferencesKey("voucher_batches")
        internal val KEY_ISOLIR_TPL = stringPreferencesKey("isolir_template")
        internal val KEY_ISOLIR_SETUP = stringPreferencesKey("isolir_setup_done")
        internal val KEY_OFFLINE_NOTIFY = booleanPreferencesKey("offline_notify")
        internal val KEY_KNOWN_OFFLINE = stringPreferencesKey("known_offline")
        internal val KEY_KNOWN_READY = booleanPreferencesKey("known_offline_ready")
        /**
         * This key is string-typed while the similar timestamps use long keys; changing the type
         * of an existing key would not match values already stored under it.
         */
        internal val KEY_LAST_CHECK = stringPreferencesKey("offline_last_check")
        /**
         * One-time flags: once a migration has set its flag to true, that migration returns
         * without doing anything.
         */
        internal val KEY_ADMIN_MIGRATED = booleanPreferencesKey("admin_migrated_default")
        internal val KEY_USERS = stringPreferencesKey("app_users")
        internal val KEY_ACTIVE_USER = stringPreferencesKey("active_user")
        internal val KEY_USERS_MIGRATED = booleanPreferencesKey("users_migrated")
        internal val KEY_TAGIHAN_NOTIFY = booleanPreferencesKey("tagihan_notify")
        internal val KEY_TAGIHAN_RINGKAS = stringPreferencesKey("tagihan_ringkas")
        internal val KEY_TAGIHAN_NOTIF_TGL = stringPreferencesKey("tagihan_notif_tgl")
        internal val KEY_SYNC_KODE = stringPreferencesKey("sync_kode")
        internal val KEY_SYNC_AUTO_TERIMA = booleanPreferencesKey("sync_auto_terima")
        internal val KEY_SYNC_LAST_SEQ = intPreferencesKey("sync_last_seq")
        internal val KEY_SYNC_PUSH_TS = longPreferencesKey("sync_push_ts")
        internal val KEY_SYNC_LAST_KIRIM = longPreferencesKey("sync_last_kirim")
        internal val KEY_SYNC_LAST_TERIMA = longPreferencesKey("sync_last_terima")
        internal val KEY_SYNC_RINGKAS = stringPreferencesKey("sync_ringkas")
        internal val KEY_AUTO_UPDATE = booleanPreferencesKey("auto_update")
        internal val KEY_UPDATE_LAST_CHECK = longPreferencesKey("update_last_check")
        internal val KEY_UPDATE_LAST_VERSI = stringPreferencesKey("update_last_versi")
    }
}
