/*
 * Turns the app's admin login, router sessions, sales, expenses, PPP payments, customers, fiber
 * nodes, isolir template, voucher batches and settings into one indented JSON text, and reads such
 * a text back into a BackupData. createJson and parse must agree on key names: for sessions,
 * sales, expenses and PPP payments both sides are written out here field by field, so renaming a
 * key on one side alone loses that field on restore. parse fills any absent key with a default,
 * which is how older backups still load. Neither function keeps state between calls.
 */
package com.welnonex.mobile.data

import com.welnonex.mobile.util.Accounts
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless holder of the export and restore functions, so callers need no instance and no call
 * order.
 */
object BackupManager {
    // v1-v4 tetap bisa di-restore (field baru pakai default kalau tidak ada).
    const val BACKUP_VERSION = 5
    /**
     * Only versions below this make parse return null. A file without a "version" key counts as
     * version 1, so it passes.
     */
    const val MIN_SUPPORTED_VERSION = 1

    /**
     * Builds the root object section by section. A list left at its default is still written, as
     * an empty array: customers = emptyList() gives "customers": []. Only selectedSession,
     * isolirTemplate and appVersion can be left out entirely.
     */
    fun createJson(
        adminUser: String,
        adminPasswordEnc: String,
        sessions: List<RouterSession>,
        sales: List<SaleRecord>,
        expenses: List<ExpenseRecord> = emptyList(),
        pppPayments: List<PppPaymentRecord> = emptyList(),
        selectedSessionId: String? = null,
        customers: List<CustomerPlace> = emptyList(),
        fiberNodes: List<FiberNode> = emptyList(),
        isolirTemplate: IsolirTemplate = IsolirTemplate(),
        voucherBatches: List<VoucherBatchEntry> = emptyList(),
        isolirSetupSessions: Set<String> = emptySet(),
        offlineNotify: Boolean = true,
        tagihanNotify: Boolean = true,
        syncKode: String = "",
        appVersion: String = ""
    ): String {
        val root = JSONObject()
        root.put("app", "WelnonexMobile")
        root.put("version", BACKUP_VERSION)
        // Uses the device's default time zone because no zone is set on the formatter. Locale.US
        // keeps the digits ASCII on any device locale.
        root.put("exportedAt", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
        // The password goes in exactly as passed, and parse hands it back unchanged as
        // adminPasswordEnc, so the caller decides its encoding.
        root.put("admin", JSONObject().put("user", adminUser).put("password", adminPasswordEnc))

        // Each session keeps port, autoLoad and trafficInterface as JSON numbers. parse reads
        // those three with optInt and the rest with optString.
        val arrSessions = JSONArray().apply {
            sessions.forEach { s ->
                put(JSONObject().apply {
                    put("id", s.id)
                    put("name", s.name)
                    put("host", s.host)
                    put("port", s.port)
                    put("user", s.user)
                    put("password", s.password)
                    put("currency", s.currency)
                    put("identity", s.identity)
                    put("version", s.version)
                    put("hotspotName", s.hotspotName)
                    put("dnsName", s.dnsName)
                    put("autoLoad", s.autoLoad)
                    put("idleTimeout", s.idleTimeout)
                    put("trafficInterface", s.trafficInterface)
                    put("liveReport", s.liveReport)
                })
            }
        }
        root.put("sessions", arrSessions)

        val arrSales = JSONArray().apply {
            sales.forEach { s ->
                put(JSONObject().apply {
                    put("id", s.id)
                    put("date", s.date)
                    put("time", s.time)
                    put("qty", s.qty)
                    put("profile", s.profile)
                    put("priceEach", s.priceEach)
                    put("amount", s.amount)
                    put("note", s.note)
                })
            }
        }
        root.put("sales", arrSales)

        val arrExpenses = JSONArray().apply {
            expenses.forEach { e ->
                put(JSONObject().apply {
                    put("id", e.id)
                    put("date", e.date)
                    put("time", e.time)
                    put("account", e.account)
                    put("description", e.description)
                    put("amount", e.amount)
                    put("note", e.note)
                })
            }
        }
        root.put("expenses", arrExpenses)

        val arrPpp = JSONArray().apply {
            pppPayments.forEach { p ->
                put(JSONObject().apply {
                    put("id", p.id)
                    put("date", p.date)
                    put("time", p.time)
                    put("customer", p.customer)
                    put("profile", p.profile)
                    put("period", p.period)
                    put("amount", p.amount)
                    put("note", p.note)
                    put("fromRouter", p.fromRouter)
                })
            }
        }
        root.put("pppPayments", arrPpp)

        // Null or blank means no key is written. On restore, optString returns "" for the missing
        // key and takeIf turns it back into null.
        if (!selectedSessionId.isNullOrBlank()) root.put("selectedSession", selectedSessionId)

        root.put("customers", JSONArray().apply {
            customers.forEach { p ->
                put(JSONObject().apply {
                    put("id", p.id)
                    put("name", p.name)
                    put("phone", p.phone)
                    put("address", p.address)
                    put("note", p.note)
                    put("lat", p.lat)
                    put("lon", p.lon)
                    put("pppName", p.pppName)
                    put("hubId", p.hubId)
                })
            }
        })

        root.put("fiberNodes", JSONArray().apply {
            fiberNodes.forEach { n ->
                put(JSONObject().apply {
                    put("id", n.id)
                    // Only the name string of type is stored, so renaming the type's constant
                    // changes what older and newer files contain.
                    put("type", n.type.name)
                    put("name", n.name)
                    put("lat", n.lat)
                    put("lon", n.lon)
                    put("capacity", n.capacity)
                    put("used", n.used)
                    put("note", n.note)
                    put("dari", n.dari)
                })
            }
        })

        // An unfilled template is left out. parse then passes null from optJSONObject to
        // IsolirTemplate.from.
        if (isolirTemplate.isFilled) {
            root.put("isolirTemplate", JSONObject().apply {
                put("bank", isolirTemplate.bank)
                put("account", isolirTemplate.account)
                put("accountName", isolirTemplate.accountName)
                put("phone", isolirTemplate.phone)
                put("info", isolirTemplate.info)
            })
        }

        // A blank app version is omitted. parse then reads it back as an empty string.
        if (appVersion.isNotBlank()) root.put("appVersion", appVersion)

        // Setelan notifikasi & kode sinkron ikut di-backup.
        root.put("settings", JSONObject().apply {
            put("offlineNotify", offlineNotify)
            put("tagihanNotify", tagihanNotify)
            put("syncKode", syncKode)
        })

        // Riwayat batch voucher hotspot (username+password per voucher) ikut di-backup,
        // jumlahnya dibatasi lewat VoucherBatchEntry.batasi.
        root.put("voucherBatches", JSONArray().apply {
            VoucherBatchEntry.batasi(voucherBatches).forEach { b ->
                put(JSONObject().apply {
                    put("id", b.id)
                    put("createdAt", b.createdAt)
                    put("comment", b.comment)
                    put("profileName", b.profileName)
                    put("validity", b.validity)
                    put("price", b.price)
                    put("currency", b.currency)
                    // Each voucher is nested inside its batch, so restoring a batch brings all of
                    // its voucher logins back with it.
                    put("vouchers", JSONArray().apply {
                        b.vouchers.forEach { v ->
                            put(JSONObject().apply {
                                put("username", v.username)
                                put("password", v.password)
                            })
                        }
                    })
                })
            }
        })

        // Daftar router yang sudah disetup Isolir (tanpa entri kosong, terurut).
        root.put("isolirSetup", JSONArray().apply {
            // Sorting only makes the written order stable for equal sets. parse filters blanks
            // again and collects into a Set, so order is not kept after restore.
            isolirSetupSessions.filter { it.isNotBlank() }.sorted().forEach { put(it) }
        })

        // Indented by two spaces per level. Any JSONException thrown while building is not caught
        // here and reaches the caller.
        return root.toString(2)
    }

    /**
     * Returns null for malformed text, a wrong app tag, a version below the minimum, or any
     * exception while reading entries. One sessions element that is not an object makes
     * getJSONObject throw, so the whole backup is rejected rather than that entry skipped.
     */
    fun parse(raw: String): BackupData? {
        return try {
            val root = JSONObject(raw)
            // Only a root object whose "app" is exactly "WelnonexMobile" is accepted. Any other
            // JSON, even one that is well formed, gives null rather than an empty backup.
            if (root.optString("app") != "WelnonexMobile") return null
            // A missing or non-numeric version falls back to 1.
            val version = root.optInt("version", 1)
            if (version < MIN_SUPPORTED_VERSION) return null

            val admin = root.optJSONObject("admin")
            // A missing array gives an empty list. A missing field takes the default shown: an
            // entry holding only "id":"a" restores with port 8728, currency "Rp", autoLoad 10,
            // idleTimeout "10" and liveReport "disable".
            val sessions = root.optJSONArray("sessions")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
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
                }
            } ?: emptyList()

            // Numeric fields use optInt without a fallback, so a missing or non-numeric qty,
            // priceEach or amount becomes 0. Amounts are not recomputed from qty and priceEach.
            val sales = root.optJSONArray("sales")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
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
                }
            } ?: emptyList()

            // An expense without an "account" key is restored under Accounts.BEBAN_OPERASIONAL.
            // All other missing text fields become empty strings.
            val expenses = root.optJSONArray("expenses")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    ExpenseRecord(
                        id = o.optString("id"),
                        date = o.optString("date"),
                        time = o.optString("time"),
                        account = o.optString("account", Accounts.BEBAN_OPERASIONAL),
                        description = o.optString("description"),
                        amount = o.optInt("amount"),
                        note = o.optString("note")
                    )
                }
            } ?: emptyList()

            val pppPayments = root.optJSONArray("pppPayments")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // A payment without "fromRouter" is treated as not coming from the router.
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
                }
            } ?: emptyList()

            // With no admin object at all, the default user and the encrypted default password are
            // used. With an admin object lacking "password", optString gives "" instead, because
            // the fallback applies only when admin itself is null. Settings default to true, true
            // and "" whether the settings object or just the key is missing.
            BackupData(
                adminUser = admin?.optString("user", Prefs.DEFAULT_ADMIN_USER) ?: Prefs.DEFAULT_ADMIN_USER,
                adminPasswordEnc = admin?.optString("password") ?: SimpleCrypto.encrypt(Prefs.DEFAULT_ADMIN_PASSWORD),
                sessions = sessions,
                sales = sales,
                expenses = expenses,
                pppPayments = pppPayments,
                selectedSessionId = root.optString("selectedSession").takeIf { it.isNotBlank() },
                customers = root.optJSONArray("customers")?.let { arr ->
                    (0 until arr.length()).map { CustomerPlace.from(arr.getJSONObject(it)) }
                } ?: emptyList(),
                fiberNodes = root.optJSONArray("fiberNodes")?.let { arr ->
                    (0 until arr.length()).map { FiberNode.from(arr.getJSONObject(it)) }
                } ?: emptyList(),
                isolirTemplate = IsolirTemplate.from(root.optJSONObject("isolirTemplate")),
                voucherBatches = root.optJSONArray("voucherBatches")?.let { arr ->
                    (0 until arr.length()).map { VoucherBatchEntry.from(arr.getJSONObject(it)) }
                } ?: emptyList(),
                isolirSetupSessions = root.optJSONArray("isolirSetup")?.let { arr ->
                    (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }.toSet()
                } ?: emptySet(),
                offlineNotify = root.optJSONObject("settings")?.optBoolean("offlineNotify", true) ?: true,
                tagihanNotify = root.optJSONObject("settings")?.optBoolean("tagihanNotify", true) ?: true,
                syncKode = root.optJSONObject("settings")?.optString("syncKode", "") ?: "",
                exportedAt = root.optString("exportedAt"),
                appVersion = root.optString("appVersion")
            )
        } catch (_: Exception) {
            // Every failure ends here as null, so callers cannot tell a damaged file from one that
            // belongs to another app.
            null
        }
    }
}
