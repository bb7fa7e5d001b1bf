/*
 * Shows a router's list data on screen: RouterListScreen loads rows for the selected session
 * through a suspend loader, optionally filters them, and renders them as cards. A tap opens a
 * detail dialog, and a long press opens a menu of suspend actions that reload the list when they
 * succeed. Its state lives in remembered values: loading, error, items, query and the chosen
 * detail or action item. A keyed LaunchedEffect runs the first load and any polling loop. Each
 * screen function below binds it to one repository call, with its own field mapping, refresh
 * interval, actions, badge and button.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.ui.common.KeyValue
import com.welnonex.mobile.ui.common.LoadingErrorEmpty
import com.welnonex.mobile.ui.common.MessageDialog
import com.welnonex.mobile.ui.common.MikhCard
import com.welnonex.mobile.ui.common.SearchField
import com.welnonex.mobile.ui.common.StatusBadge
import com.welnonex.mobile.ui.theme.SuccessGreen
import com.welnonex.mobile.util.Formatters
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Layar list generik terhubung router, dengan auto-refresh opsional
 * dan menu aksi per item — aksi berupa fungsi `suspend`.
 */
@Composable
fun <T> RouterListScreen(
    loader: suspend () -> List<T>,
    itemKey: (T) -> String,
    itemTitle: (T) -> String,
    itemFields: (T) -> List<Pair<String, String>>,
    itemActions: ((T) -> List<Pair<String, suspend () -> Unit>>)? = null,
    /** >0 memuat ulang otomatis tiap interval (ms). 0 = hanya manual. */
    autoRefreshMs: Long = 0,
    emptyText: String = "Tidak ada data",
    trailingBadge: (T) -> String = { "" },
    fab: (@Composable () -> Unit)? = null,
    /** Filter sisi-klien; `null` artinya tidak memfilter. */
    filter: ((T) -> Boolean)? = null,
    /** Tampilkan kotak pencarian. */
    searchable: Boolean = false,
    searchHint: String = "Cari...",
    /** Teks dicocokkan untuk pencarian; default = judul + semua baris detail. */
    searchMatch: ((T) -> String)? = null,
) {
    // With no selected session this returns before any state is created or any load starts, so the
    // screen renders nothing.
    val session = AppState.selected ?: return
    val scope = rememberCoroutineScope()
    // This flag starts true and is set to false only in load's finally block; nothing here sets it
    // back to true, so later reloads and retries do not raise it again.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var items by remember { mutableStateOf<List<T>>(emptyList()) }
    var detailItem by remember { mutableStateOf<T?>(null) }
    var actionItem by remember { mutableStateOf<T?>(null) }
    var query by remember { mutableStateOf("") }

    // Each call starts its own coroutine in the composition scope and does not await or cancel
    // earlier ones; if calls overlap, the one that finishes last decides items.
    fun load() {
        scope.launch {
            try {
                var list = loader()
                // The filter runs before the list is stored, so items, the empty check and search
                // all see only the kept rows.
                if (filter != null) list = list.filter(filter)
                items = list
                error = null
            } catch (e: Exception) {
                // On failure, items keeps the rows from the last successful load; error is cleared
                // only by a later successful load.
                error = e.message ?: "Gagal memuat data"
            } finally {
                loading = false
            }
        }
    }

    // Keyed on session.id: when the session id changes, the effect restarts with a new load and
    // loop. Loads already launched belong to the composition scope, not to this effect, so they
    // keep running.
    LaunchedEffect(session.id) {
        load()
        // The delay counts from when load was launched, not from when it finished. With 10_000,
        // loads start at about 0 s, 10 s and 20 s for as long as the effect is active. With 0 or
        // less, only the first load runs.
        if (autoRefreshMs > 0) {
            while (isActive) {
                delay(autoRefreshMs)
                load()
            }
        }
    }

    // The floating button slot stays empty when no fab is given.
    Scaffold(
        floatingActionButton = { fab?.invoke() },
    ) { inner ->
        LoadingErrorEmpty(
            loading = loading,
            error = error,
            empty = items.isEmpty(),
            emptyText = emptyText,
            onRetry = { load() },
            modifier = Modifier.padding(inner),
        ) {
            // Recomputed on every recomposition from items and query. Search applies only when
            // searchable is true and the query is not blank. The query is trimmed and lowercased,
            // so "  Abc " matches an item titled "ABC-1".
            val shown =
                if (!searchable || query.isBlank()) {
                    items
                } else {
                    val q = query.trim().lowercase()
                    // The default match text holds the title plus every field's label and value,
                    // so a query of "mac" matches every row that has a "MAC" field, whatever its
                    // value.
                    items.filter { item ->
                        val text =
                            searchMatch?.invoke(item)
                                ?: (itemTitle(item) + " " +
                                    itemFields(item).joinToString(" ") { "${it.first} ${it.second}" })
                        text.lowercase().contains(q)
                    }
                }
            Column(Modifier.fillMaxSize()) {
                if (searchable) {
                    // Each keystroke updates query, which recomposes and reruns the search filter
                    // above.
                    SearchField(query, { query = it }, hint = searchHint)
                }
                LazyColumn(
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Compose requires lazy list keys to be unique, so itemKey must give a
                    // distinct value for each shown row.
                    items(shown, key = { itemKey(it) }) { item ->
                    MikhCard(
                        onClick = { detailItem = item },
                        onLongClick = if (itemActions != null) {
                            { actionItem = item }
                        } else {
                            // With no itemActions there is no long-press handler, so actionItem is
                            // never set and the action menu below never opens.
                            null
                        },
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(itemTitle(item), fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(6.dp))
                                // A card shows only the first three fields; the detail dialog
                                // lists all of them.
                                itemFields(item).take(3).forEach { (k, v) ->
                                    KeyValue(k, v, valueColor = SuccessGreen)
                                }
                            }
                            // An empty badge string means no badge is drawn.
                            trailingBadge(item).takeIf { it.isNotEmpty() }?.let { StatusBadge(it) }
                        }
                    }
                    }
                }
            }
        }
    }

    // The menu is shown as long as actionItem is non-null; dismissing it or picking an entry
    // clears actionItem.
    actionItem?.let { item ->
        val actions = itemActions?.invoke(item).orEmpty()
        Box(contentAlignment = Alignment.TopStart) {
            DropdownMenu(expanded = true, onDismissRequest = { actionItem = null }) {
                actions.forEach { (label, action) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            actionItem = null
                            scope.launch {
                                // The menu closes before the action runs. Success triggers a fresh
                                // load; failure puts the message into error, which the shared
                                // loading/error view receives.
                                runCatching { action() }
                                    .onSuccess { load() }
                                    .onFailure { error = it.message ?: "Aksi gagal" }
                            }
                        },
                    )
                }
            }
        }
    }

    // The body is the title followed by one "label: value" line per field, for example
    // "alice\nUptime: 1h".
    detailItem?.let { item ->
        val body = (listOf(itemTitle(item)) + itemFields(item).map { "${it.first}: ${it.second}" })
            .joinToString("\n")
        MessageDialog(message = body, onDismiss = { detailItem = null })
    }
}

// ---- Hotspot: Active ----
@Composable
fun HotspotActiveScreen() {
    // The session is read here too because the loader and action lambdas capture it. This screen
    // polls every 10 s and has search enabled. Byte counts that are not numeric are shown as 0.
    val session = AppState.selected ?: return
    RouterListScreen(
        loader = { WelnonexRepository.activeUsers(session) },
        autoRefreshMs = 10_000,
        searchable = true,
        itemKey = { it.id },
        itemTitle = { it.user },
        itemFields = {
            listOf(
                "IP" to it.address.ifBlank { "-" },
                "MAC" to it.macAddress.ifBlank { "-" },
                "Server" to it.server.ifBlank { "-" },
                "Uptime" to Formatters.formatUptime(it.uptime),
                "Sisa waktu" to it.sessionTimeLeft.ifBlank { "-" },
                "Download" to Formatters.formatBytes(it.bytesIn.toLongOrNull() ?: 0L),
                "Upload" to Formatters.formatBytes(it.bytesOut.toLongOrNull() ?: 0L),
            )
        },
        itemActions = { user ->
            listOf("Kick / Putuskan" to { WelnonexRepository.removeActive(session, user.id) })
        },
    )
}

// ---- Hosts ----
@Composable
fun HostsScreen() {
    // The title falls back from the MAC to the address when the MAC is blank. Both actions act on
    // the tapped host, and a successful action reloads the list.
    val session = AppState.selected ?: return
    RouterListScreen(
        loader = { WelnonexRepository.hosts(session) },
        itemKey = { it.id },
        itemTitle = { host -> host.macAddress.ifBlank { host.address } },
        itemFields = {
            listOf(
                "IP" to it.address.ifBlank { "-" },
                "Ke" to it.toAddress.ifBlank { "-" },
                "Server" to it.server.ifBlank { "-" },
                "Comment" to it.comment.ifBlank { "-" },
            )
        },
        itemActions = { host ->
            listOf(
                "Bypass / Binding" to { WelnonexRepository.makeBindingFromHost(session, host) },
                "Hapus host" to { WelnonexRepository.removeHost(session, host.id) },
            )
        },
        emptyText = "Tidak ada host terhubung",
    )
}

// ---- IP Bindings ----
@Composable
fun IpBindingsScreen() {
    // The toggle's label and target value come from the binding's current disabled flag, so
    // "Disable" sends true and "Enable" sends false. Disabled rows show a badge, and the button
    // opens the add-binding screen.
    val session = AppState.selected ?: return
    RouterListScreen(
        loader = { WelnonexRepository.ipBindings(session) },
        itemKey = { it.id },
        itemTitle = { it.address.ifBlank { it.macAddress } },
        itemFields = {
            listOf(
                "MAC" to it.macAddress.ifBlank { "-" },
                "Server" to it.server.ifBlank { "-" },
                "Comment" to it.comment.ifBlank { "-" },
            )
        },
        itemActions = { binding ->
            listOf(
                (if (binding.disabled) "Enable" else "Disable") to
                    { WelnonexRepository.setBindingDisabled(session, binding.id, !binding.disabled) },
                "Hapus binding" to { WelnonexRepository.removeBinding(session, binding.id) },
            )
        },
        trailingBadge = { if (it.disabled) "DISABLED" else "" },
        fab = {
            FloatingActionButton(onClick = { AppState.push(Screen.AddBinding) }) {
                Text("+")
            }
        },
    )
}

// ---- Cookies ----
@Composable
fun CookiesScreen() {
    // Cookies load once and reload only on retry or after a successful delete.
    val session = AppState.selected ?: return
    RouterListScreen(
        loader = { WelnonexRepository.cookies(session) },
        itemKey = { it.id },
        itemTitle = { it.user },
        itemFields = {
            listOf(
                "MAC" to it.macAddress.ifBlank { "-" },
                "Domain" to it.domain.ifBlank { "-" },
                "Expires in" to it.expiresIn.ifBlank { "-" },
            )
        },
        itemActions = { cookie ->
            listOf("Hapus cookie" to { WelnonexRepository.removeCookie(session, cookie.id) })
        },
    )
}

// ---- Hotspot Log ----
@Composable
fun HotspotLogScreen() {
    // The log polls every 15 s. With no itemActions, a long press does nothing. The whole message
    // is the only field.
    val session = AppState.selected ?: return
    RouterListScreen(
        loader = { WelnonexRepository.hotspotLog(session, 200) },
        autoRefreshMs = 15_000,
        itemKey = { it.id },
        itemTitle = { it.time + "  " + it.topics },
        itemFields = { listOf("Message" to it.message) },
    )
}

// ---- Scheduler ----
@Composable
fun SchedulerScreen() {
    // "Mulai" joins the date and time with a space, without the blank fallback the other fields
    // use. The enable/disable toggle works like the one on the IP bindings screen.
    val session = AppState.selected ?: return
    RouterListScreen(
        loader = { WelnonexRepository.schedulers(session) },
        itemKey = { it.id },
        itemTitle = { it.name },
        itemFields = {
            listOf(
                "Mulai" to "${it.startDate} ${it.startTime}",
                "Interval" to it.interval.ifBlank { "-" },
                "Next run" to it.nextRun.ifBlank { "-" },
                "Run count" to it.runCount.ifBlank { "-" },
                "Comment" to it.comment.ifBlank { "-" },
            )
        },
        itemActions = { sched ->
            listOf(
                (if (sched.disabled) "Enable" else "Disable") to
                    { WelnonexRepository.setSchedulerDisabled(session, sched.id, !sched.disabled) },
                "Hapus scheduler" to { WelnonexRepository.removeScheduler(session, sched.id) },
            )
        },
        trailingBadge = { if (it.disabled) "DISABLED" else "" },
    )
}
