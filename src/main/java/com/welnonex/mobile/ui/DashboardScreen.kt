/*
 * Shows a summary of the selected router from one dashboard bundle fetched through
 * WelnonexRepository, refreshed on a timer while the screen is shown. load() launches the fetch in
 * the screen's coroutine scope and stores the bundle in local state. When the router's identity or
 * version differs from the saved session, it writes them back through AppState. Only the first
 * load shows AsyncScreen's loading or error state; later refreshes replace the content in place.
 * Tiles and cards jump to related screens through AppState.resetTo.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.data.DashboardBundle
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.ui.common.AsyncScreen
import com.welnonex.mobile.ui.common.KeyValue
import com.welnonex.mobile.ui.common.ModernCard
import com.welnonex.mobile.ui.common.SectionHeader
import com.welnonex.mobile.ui.common.StatTile
import com.welnonex.mobile.ui.theme.HeroGradient
import com.welnonex.mobile.util.Formatters
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Ringkasan router terpilih dari satu [WelnonexRepository.dashboardBundle]. */
@Composable
fun DashboardScreen() {
    // With no selected session the screen draws nothing at all.
    val session = AppState.selected ?: return
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<DashboardBundle?>(null) }

    fun load() {
        // load() only launches the fetch and returns at once, so callers never wait for the
        // bundle.
        scope.launch {
            try {
                val b = WelnonexRepository.dashboardBundle(session)
                data = b; error = null
                // Identity dan versi disimpan ke sesi supaya daftar router menampilkannya.
                val sel = AppState.selected
                // The session is written back only when identity or version actually changed,
                // which avoids an AppState update on every timed refresh.
                if (sel != null && (sel.identity != b.info.identity || sel.version != b.info.version)) {
                    AppState.updateSelectedInfo(b.info.identity, b.info.version)
                }
            } catch (e: Exception) {
                // Once a bundle has loaded, a failed refresh is ignored and the old data stays
                // visible; the error is shown only when nothing has loaded yet.
                if (data == null) error = e.message ?: "Gagal memuat dashboard"
            } finally { loading = false }
        }
    }

    // Muat ulang tiap "Auto load" detik sesi (min 10), berhenti saat layar keluar.
    LaunchedEffect(session.id) {
        // The delay starts right after load() launches, not after it finishes; an autoLoad of 5 is
        // raised to 10 and waits 10000 ms, while 30 waits 30000 ms.
        while (isActive) { load(); delay(session.autoLoad.coerceAtLeast(10) * 1000L) }
    }

    // The spinner shows only while nothing has loaded; retry sets loading again, clears the error
    // and fetches once more.
    AsyncScreen(loading && data == null, error, onRetry = { loading = true; error = null; load() }) {
        // Without a bundle, the content block draws nothing, leaving AsyncScreen's own state on
        // screen.
        val b = data ?: return@AsyncScreen
        val i = b.info
        // The formatter takes text, so each Int amount is turned into a string first, with the
        // session's currency.
        val money = { v: Int -> Formatters.formatMoney(v.toString(), session.currency) }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Kepala: identity, versi, jam router, uptime
            Column(
                Modifier.fillMaxWidth().background(Brush.linearGradient(HeroGradient), RoundedCornerShape(16.dp)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A blank router identity falls back to the saved session name.
                        Text(i.identity.ifBlank { session.name }, color = Color.White, fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge)
                        Text("RouterOS ${i.version} · ${i.boardName}", color = Color.White.copy(alpha = 0.85f),
                            style = MaterialTheme.typography.bodySmall)
                    }
                    IconButton(onClick = { load() }) { Icon(Icons.Default.Refresh, "Muat ulang", tint = Color.White) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    HeroStat("Jam router", "${i.date} ${i.time}", Modifier.weight(1f))
                    HeroStat("Uptime", Formatters.formatUptime(i.uptime), Modifier.weight(1f))
                }
            }

            ModernCard {
                Column(Modifier.padding(12.dp)) {
                    SectionHeader("Sistem")
                    KeyValue("Board", i.boardName)
                    KeyValue("Model", i.model)
                    KeyValue("Versi", i.version)
                    KeyValue("CPU", "${i.cpuLoad}%")
                    KeyValue("Memori bebas", i.freeMemory)
                    KeyValue("HDD bebas", i.freeHdd)
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Tapping a tile resets navigation to the matching list screen instead of pushing
                // it on top.
                StatTile(i.activeCount, "Hotspot Aktif", { AppState.resetTo(Screen.Active) }, Icons.Default.Wifi,
                    MaterialTheme.colorScheme.primary, Modifier.weight(1f))
                StatTile(i.usersCount, "User Hotspot", { AppState.resetTo(Screen.Users) }, Icons.Default.People,
                    MaterialTheme.colorScheme.secondary, Modifier.weight(1f))
            }

            ModernCard {
                Column(Modifier.padding(12.dp)) {
                    SectionHeader("Pendapatan")
                    // Daily and monthly totals add hotspot and PPP income; the two lines below
                    // show each source on its own.
                    KeyValue("Hari ini", money(b.income.hotspotToday + b.income.pppToday))
                    KeyValue("Bulan ini", money(b.income.hotspotMonth + b.income.pppMonth))
                    KeyValue("Hotspot hari ini / bulan ini", "${money(b.income.hotspotToday)} / ${money(b.income.hotspotMonth)}")
                    KeyValue("PPP hari ini / bulan ini", "${money(b.income.pppToday)} / ${money(b.income.pppMonth)}")
                }
            }

            SectionHeader("PPP")
            PppStatsRow(b.ppp)
            PppOfflineStatsRow(b.isolirCount, b.pppOffline)

            // The billing card appears only when AppState holds a billing summary, and tapping it
            // opens the PPP billing screen.
            AppState.tagihanRingkasan?.let { t ->
                ModernCard(Modifier.clickable { AppState.resetTo(Screen.PppTagihan) }) {
                    Column(Modifier.padding(12.dp)) {
                        SectionHeader("Tagihan PPP ${t.bulan}")
                        KeyValue("Belum bayar", t.belumBayar.toString())
                        // The late count alone uses the error colour so overdue customers stand
                        // out.
                        KeyValue("Terlambat", t.terlambat.toString(), valueColor = MaterialTheme.colorScheme.error)
                        KeyValue("Lunas", "${t.lunas} dari ${t.totalPelanggan}")
                    }
                }
            }

            ModernCard(Modifier.clickable { AppState.resetTo(Screen.Log) }) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    SectionHeader("Log hotspot terakhir")
                    // An empty log list shows a placeholder line instead of an empty card.
                    if (b.logs.isEmpty()) Text("Belum ada log", style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Each log line is capped at two lines so one long message cannot stretch the
                    // card.
                    b.logs.forEach { l -> Text("${l.time}  ${l.message}", style = MaterialTheme.typography.bodySmall, maxLines = 2) }
                }
            }
        }
    }
}

