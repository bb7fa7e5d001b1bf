package com.welnonex.mobile.ui

import android.content.Context
import com.welnonex.mobile.data.license.DeviceService
import com.welnonex.mobile.data.license.LicenseRepository
import com.welnonex.mobile.util.TagihanRingkasan
import com.welnonex.mobile.work.SyncWorker
import kotlinx.coroutines.flow.first
import org.json.JSONObject

internal suspend fun AppState.init(appContext: Context) {
    // Requires prefs to be assigned before init; a null throws here.
    val p = prefs!!
    deviceCode = DeviceService.getDeviceCode(appContext)
    val raw = p.license.first()
    license = LicenseRepository.fromStorage(raw)
    // Migrations run before users are read, so the list below already holds the migrated entries.
    p.migrateAdminDefault()
    p.migrateUsersFromAdmin()
    users.clear(); users.addAll(p.users.first())
    val aktifId = p.activeUserId.first()
    // The stored active user is restored only if it still exists and is active; otherwise the app
    // starts logged out.
    currentUser = p.users.first().find { it.id == aktifId && it.aktif }
    loggedIn = currentUser != null
    adminUser = runCatching { p.adminUser.first() }.getOrDefault("hotspotku")
    sessions = p.sessions.first()
    val selId = p.selectedSessionId.first()
    // An unknown saved session id falls back to the first session, or null when there are none.
    selected = sessions.find { it.id == selId } ?: sessions.firstOrNull()
    customers.clear(); customers.addAll(p.customers.first())
    fiberNodes.clear(); fiberNodes.addAll(p.fiberNodes.first())
    voucherBatches.clear(); voucherBatches.addAll(p.voucherBatches.first())
    isolirTemplate = p.isolirTemplate.first()
    // A summary with a blank month counts as no stored summary
    tagihanRingkasan = TagihanRingkasan.from(JSONObject(p.tagihanRingkas.first() ?: "{}"))
        .takeIf { it.bulan.isNotBlank() }
    stack = listOf(Screen.Dashboard)
    SyncWorker.aturJadwal(appContext)
    // Set last, after all state is loaded and sync is scheduled.
    ready = true
}
