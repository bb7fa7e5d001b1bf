/*
 * Shows every PPP secret of the router session selected in AppState as searchable cards, with
 * paid, billing-due and late counts above them and billing and isolation actions on each card.
 * Data flows from load, which fetches secrets and per-name prices from WelnonexRepository into the
 * remembered items and prices states. On each composition, cacheTags derives the top-level
 * dueDaysByName and paidNames from the secrets' comments, and both the summary counts and each
 * PppSecretCard read them. A card action only stores the chosen secret in a state such as payFor
 * or isolirFor. The matching dialog at the end of PppSecretsScreen shows while that state is
 * non-null, clears it on confirm or dismiss, runs the router call in the screen's coroutine scope
 * and reloads the list.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.PppSecret
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.ui.common.FormField
import com.welnonex.mobile.ui.common.SoftDivider
import com.welnonex.mobile.util.TagSecret
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Semua secret PPP + aksi isolir/buka isolir. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PppSecretsScreen() {
    // Without a selected router session the screen composes nothing, and every later call in this
    // composition uses this one session object.
    val session = AppState.selected ?: return
    val scope = rememberCoroutineScope()
    // Starts true so the first composition shows the spinner placeholder; load sets it to false
    // once its first attempt ends, whether it succeeded or failed.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val items = remember { mutableStateOf<List<PppSecret>>(emptyList()) }
    val prices = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Each of these nullable states picks which overlay is open: a non-null secret opens the menu,
    // isolir confirmation, billing-day dialog, pay confirmation or detail dialog for that secret,
    // and setting it back to null closes it.
    val menuFor = remember { mutableStateOf<PppSecret?>(null) }
    val isolirFor = remember { mutableStateOf<PppSecret?>(null) }
    val dueFor = remember { mutableStateOf<PppSecret?>(null) }
    // Text typed into the billing-day dialog, holding only digits and at most two of them.
    val dueDay = remember { mutableStateOf("") }
    val payFor = remember { mutableStateOf<PppSecret?>(null) }
    val detailFor = remember { mutableStateOf<PppSecret?>(null) }
    val busy = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val currency = session.currency
    val sessionId = session.id
    // Keyed on the session id, so switching routers cancels this loop and starts a fresh load for
    // the new session. load returns at once and fetches in scope, so each 15-second wait counts
    // from the launch, not from the end of the previous fetch.
    LaunchedEffect(sessionId) {
        load(scope, session, items, prices, error, loading)
        // Auto-refresh statis (bukan realtime) tiap 15 dtk, berhenti saat layar keluar.
        while (isActive) { delay(15_000); load(scope, session, items, prices, error, loading) }
    }
    Scaffold(floatingActionButton = { }, containerColor = MaterialTheme.colorScheme.background) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // =========== BAR AKSI ===========
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The count is the size of the whole list, not the number left after the search
                // filter.
                Text(
                    text = "List Secrets PPPoE ${items.value.size}",
                    modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, maxLines = 1,
                )
                // Manual refresh; it launches another load even if one is still in flight.
                IconButton(onClick = { load(scope, session, items, prices, error, loading) }, enabled = true) {
                    Icon(Icons.Default.Refresh, contentDescription = "Refresh",
                        modifier = Modifier.size(15.dp), tint = MaterialTheme.colorScheme.primary)
                }
            }
            OutlinedTextField(
                value = query.value, onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                singleLine = true, shape = MaterialTheme.shapes.small,
                placeholder = { Text("Cari Variable...", style = MaterialTheme.typography.bodySmall) },
                leadingIcon = { Icon(Icons.Default.Search, null, modifier = Modifier.size(16.dp)) },
            )
            // Ringkasan status (lunas / tagih / telat). The tag caches are taken from the list shown
            // here, so the counts and the cards below read the same secrets.
            cacheTags(items.value)
            // Keyed on the list size, so the day of month is read again only when a reload changes
            // how many secrets there are. Otherwise the remembered day stays in use for the Telat
            // count and the card badges.
            val todayDay = remember(items.value.size) {
                java.util.Calendar.getInstance()[java.util.Calendar.DAY_OF_MONTH]
            }
            // Paid secrets count as Lunas whether or not they are disabled.
            val lunasCount = items.value.count { it.name in paidNames }
            // Tagih includes every enabled, unpaid secret that has a due day, late ones included,
            // so Telat is a subset of Tagih. An isolated secret that matches still counts here,
            // even though its card shows ISOLIR.
            val tagihCount = items.value.count {
                val dl = dueDaysByName[it.name]
                dl != null && it.name !in paidNames && !it.disabled
            }
            // Late means strictly after the due day: with due day 10, day 10 is not late and day
            // 11 is.
            val telatCount = items.value.count {
                val dl = dueDaysByName[it.name]
                dl != null && it.name !in paidNames && !it.disabled && todayDay > dl
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Lunas $lunasCount", color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                Text("Tagih $tagihCount", color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                Text("Telat $telatCount", color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
            }
            // isRefreshing follows loading, so the pull indicator spins while loading is true;
            // pulling launches another load.
            PullToRefreshBox(
                isRefreshing = loading.value,
                onRefresh = { load(scope, session, items, prices, error, loading) },
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp).padding(bottom = 10.dp),
            ) {
                // The placeholder and the error-only view are used only while the list is empty.
                // Once secrets have loaded, a later failed refresh keeps showing the old cards.
                when {
                    loading.value && items.value.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator()
                            Spacer(Modifier.height(12.dp))
                            Text("Memuat PPP users…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    error.value != null && items.value.isEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                        item { Text(error.value ?: "Error", color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 40.dp)) }
                    }
                    else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Name and profile match ignoring case, while the two addresses use a
                        // case-sensitive substring match; a blank query keeps every secret.
                        val shown = items.value.filter {
                            query.value.isBlank() || it.name.contains(query.value, true) ||
                                it.profile.contains(query.value, true) || it.remoteAddress.contains(query.value) ||
                                it.localAddress.contains(query.value)
                        }
                        // The empty message tells a router with no secrets apart from a search
                        // with no matches.
                        if (shown.isEmpty()) item {
                            Text(
                                if (query.value.isBlank()) "Belum ada secret PPP di router ini." else "Tidak ada yang cocok.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(24.dp),
                            )
                        }
                        // Item keys are the secret ids, so ids must be unique within the list, as
                        // LazyColumn requires for its keys.
                        items(shown, key = { it.id }) { s ->
                            val profLow = s.profile.lowercase()
                            // A card counts as isolated when the profile is exactly isolir in any
                            // case, or the comment contains ISOLIR in any case. The detail dialog
                            // uses a contains test on the profile instead, so a profile such as
                            // isolir2 shows ISOLIR there but not on the card.
                            val isolated = profLow == "isolir" || s.comment.contains("ISOLIR", true)
                            val due = dueDaysByName[s.name]
                            val paid = s.name in paidNames
                            PppSecretCard(
                                secret = s,
                                isolated = isolated,
                                due = due, paid = paid, todayDay = todayDay,
                                priceText = prices.value[s.name]?.let { "${currency}${it}" } ?: "",
                                busy = busy.value,
                                onPay = { payFor.value = s },
                                onDue = { dueFor.value = s; dueDay.value = due?.toString() ?: "" },
                                onIsolir = { isolirFor.value = s },
                                onRestore = { scope.launch {
                                    // The flag is cleared in finally, so a failed restore still
                                    // re-enables the cards. The reload runs after either outcome,
                                    // so the card shows the router's current state.
                                    busy.value = true
                                    try { WelnonexRepository.restoreFromIsolir(session, s.id) }
                                    catch (e: Exception) { error.value = e.message ?: "Gagal membuka isolir" }
                                    finally { busy.value = false }
                                    load(scope, session, items, prices, error, loading)
                                } },
                                onMenu = { menuFor.value = s },
                            )
                        }
                    }
                }
            }
        }
    }
    menuFor.value?.let { s ->
        Box {
            // Always expanded while menuFor holds a secret; dismissing clears the state, which
            // removes the menu from composition.
            DropdownMenu(expanded = true, onDismissRequest = { menuFor.value = null }) {
                PppSecretMenuContent(s, scope, session, menuFor, detailFor, items, prices, error, loading)
            }
        }
    }
    // Atur tanggal tagih bulanan
    dueFor.value?.let { s ->
        AlertDialog(
            onDismissRequest = { dueFor.value = null },
            confirmButton = { TextButton(onClick = { dueFor.value = null; scope.launch {
                // The dialog closes before saving; the 1-28 range shown to the user is not checked here.
                setPppSecretBillingDay(session, s, dueDay, scope, items, prices, error, loading)
            } }) { Text("Simpan") } },
            dismissButton = { TextButton(onClick = { dueFor.value = null }) { Text("Batal") } },
            title = { Text("Hari Penagihan — ${s.name}", style = MaterialTheme.typography.titleMedium) },
            text = {
                Column {
                    Text("Tanggal jatuh tempo tiap bulan (1-28):", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                    // Non-digit characters are dropped and at most two digits are kept, so typing
                    // 1x5 stores 15 and typing 123 stores 12.
                    FormField("Tanggal (1-28)", dueDay.value, { v -> dueDay.value = v.filter { it.isDigit() }.take(2) }, keyboard = KeyboardType.Number)
                }
            },
            shape = MaterialTheme.shapes.large, containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        )
    }
    // Konfirmasi lunas
    payFor.value?.let { s ->
        ConfirmDialog(
            "Tandai Lunas — ${s.name}",
            "Pembayaran periode ini dicatat, masuk PPP Report, dan secret otomatis dibuka jika sedang terisolir.",
            confirmText = "Lunas",
            onConfirm = { payFor.value = null; markPppPaid(s, busy, scope, session, items, prices, error, loading) },
            onDismiss = { payFor.value = null },
        )
    }
    // Konfirmasi isolir
    isolirFor.value?.let { s ->
        ConfirmDialog(
            "Isolir ${s.name}?",
            "User dipindah ke profile isolir dan sesinya diputus. Saat menyambung kembali, pelanggan melihat halaman pembayaran (bisa langsung hubungi admin via WhatsApp). Rangkaian isolir di router akan dipasang otomatis bila belum ada.",
            confirmText = "Isolir",
            onConfirm = { isolirFor.value = null; scope.launch {
                // The dialog closes before the call starts. busy is cleared in finally here
                // whatever the helper did, and a thrown error becomes the screen's error text.
                try { moveToIsolirAndReload(session, s, busy, scope, items, prices, error, loading) }
                catch (e: Exception) { error.value = e.message ?: "Gagal mengisolir" }
                finally { busy.value = false }
            } },
            onDismiss = { isolirFor.value = null },
        )
    }
    // Detail secret
    detailFor.value?.let { s ->
        val iso = s.profile.contains("isolir", ignoreCase = true) || s.comment.contains("ISOLIR", true)
        // Keyed on the secret id, so opening the details of another secret starts with the
        // password hidden again.
        val showPass = remember(s.id) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { detailFor.value = null },
            confirmButton = { TextButton(onClick = { detailFor.value = null }) { Text("Tutup") } },
            title = { Text(s.name, style = MaterialTheme.typography.titleMedium) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    DetailRow("Profile", s.profile.ifBlank { "-" })
                    DetailRow("Service", s.service.ifBlank { "any" })
                    // Password di-mask; ikon mata untuk tampilkan/sembunyikan.
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Password", modifier = Modifier.width(78.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        // A fixed six-dot mask is shown, not one dot per character, so the masked
                        // text does not reveal the password's length.
                        Text(
                            if (s.password.isBlank()) "-" else if (showPass.value) s.password else "••••••",
                            modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall,
                        )
                        if (s.password.isNotBlank()) IconButton(onClick = { showPass.value = !showPass.value }, modifier = Modifier.size(28.dp)) {
                            Icon(if (showPass.value) Icons.Default.VisibilityOff else Icons.Default.Visibility, "Lihat password", modifier = Modifier.size(15.dp))
                        }
                    }
                    DetailRow("Local IP", s.localAddress.ifBlank { "-" })
                    DetailRow("Remote IP", s.remoteAddress.ifBlank { "-" })
                    // Isolation takes precedence over disabled, in the same order as the card's
                    // badge.
                    DetailRow("Status", when {
                        iso -> "ISOLIR"
                        s.disabled -> "NONAKTIF"
                        else -> "AKTIF"
                    })
                    // The comment row, with a divider above it, appears only when the comment has
                    // text.
                    if (s.comment.isNotBlank()) { Spacer(Modifier.height(2.dp)); SoftDivider(); Spacer(Modifier.height(2.dp)); DetailRow("Komentar", s.comment) }
                }
            },
            shape = MaterialTheme.shapes.large, containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        )
    }
}

/**
 * Puts the label in a fixed 78 dp column and gives the value the remaining width. The password row
 * in the detail dialog uses the same width, so all values line up.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.width(78.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Text(value, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * ================================================================
 *  PPP SECRET CARD
 * ================================================================
 */
@Composable
fun PppSecretCard(
    secret: PppSecret,
    isolated: Boolean,
    due: Int?,
    paid: Boolean,
    todayDay: Int,
    priceText: String,
    busy: Boolean,
    onPay: () -> Unit,
    onDue: () -> Unit,
    onIsolir: () -> Unit,
    onRestore: () -> Unit,
    onMenu: () -> Unit,
) {
    // Accent precedence is isolated, then disabled, then paid, then having a due day, else the
    // primary colour; it tints the box around the name's initial.
    val accent: Color = when {
        isolated -> MaterialTheme.colorScheme.error
        secret.disabled -> MaterialTheme.colorScheme.onSurfaceVariant
        paid -> MaterialTheme.colorScheme.secondary
        due != null -> MaterialTheme.colorScheme.tertiary
        else -> MaterialTheme.colorScheme.primary
    }
    // The badge follows the same order but splits the due case by date: with due day 5, day 5
    // shows TAGIH tgl 5 and day 6 shows TELAT tgl 5. A secret in none of these states gets no
    // badge, only the accent.
    val status = when {
        isolated -> "ISOLIR" to MaterialTheme.colorScheme.error
        secret.disabled -> "NONAKTIF" to MaterialTheme.colorScheme.onSurfaceVariant
        paid -> "LUNAS" to MaterialTheme.colorScheme.secondary
        due != null && todayDay > due -> "TELAT tgl $due" to MaterialTheme.colorScheme.error
        due != null -> "TAGIH tgl $due" to MaterialTheme.colorScheme.tertiary
        else -> null to accent
    }
    // Builds the subtitle from the profile (or a dash), the price text if any, then the remote
    // address or, if that is blank, the local address. The address is left out for isolated
    // secrets, so they show only profile and price.
    val sub = buildList {
        add(secret.profile.ifBlank { "-" })
        if (priceText.isNotBlank()) add(priceText)
        val ipShown = secret.remoteAddress.ifBlank { secret.localAddress }
        if (ipShown.isNotBlank() && !isolated) add(ipShown)
    }.joinToString(" · ")
    Card(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(34.dp).background(accent.copy(alpha = 0.14f), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows the first character of the name in upper case; an empty name leaves
                    // the box blank.
                    Text(
                        secret.name.take(1).uppercase(), color = accent,
                        style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Weight with fill false lets the name shrink and end in an ellipsis to
                        // leave room for the badge, without stretching when the name is short.
                        Text(
                            secret.name, style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        if (status.first != null) {
                            Spacer(Modifier.width(6.dp))
                            MiniBadge(status.first!!, status.second)
                        }
                    }
                    Text(
                        sub, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                IconButton(onClick = onMenu, modifier = Modifier.size(30.dp)) {
                    Icon(Icons.Default.MoreVert, null, modifier = Modifier.size(20.dp))
                }
            }
            Spacer(Modifier.height(8.dp))
            // Aksi tagihan + isolir sebagai 3 pil berlabel.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Lunas is disabled once the secret is paid for this month, while Tagih stays
                // usable so the due day can still be changed.
                ChipAction("Lunas", Icons.Default.Payments, Modifier.weight(1f), enabled = !busy && !paid, onClick = onPay)
                ChipAction("Tagih", Icons.Default.Event, Modifier.weight(1f), enabled = !busy, onClick = onDue)
                // The third chip switches between restoring and isolating, based on the isolated
                // flag computed by the caller.
                if (isolated) {
                    ChipAction("Aktifkan", Icons.Default.LockOpen, Modifier.weight(1f), enabled = !busy,
                        accentColor = MaterialTheme.colorScheme.secondary, onClick = onRestore)
                } else {
                    ChipAction("Isolir", Icons.Default.Lock, Modifier.weight(1f), enabled = !busy,
                        accentColor = MaterialTheme.colorScheme.error, onClick = onIsolir)
                }
            }
        }
    }
}

@Composable
fun MiniBadge(text: String, color: Color) {
    // The badge background is the text colour at 13 percent opacity, so text and background share
    // one hue.
    Surface(color = color.copy(alpha = 0.13f), shape = RoundedCornerShape(6.dp)) {
        Text(text, color = color, style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp, maxLines = 1,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
    }
}

@Composable
private fun ChipAction(
    text: String, icon: ImageVector,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    accentColor: Color = MaterialTheme.colorScheme.primary,
    onClick: () -> Unit,
) {
    // Disabled chips use the muted colour. OutlinedButton still applies its own disabled content
    // colour, so the grey from c shows mainly in the fainter border.
    val c = if (enabled) accentColor else MaterialTheme.colorScheme.onSurfaceVariant
    OutlinedButton(
        onClick = onClick, modifier = modifier.height(34.dp), enabled = enabled,
        shape = MaterialTheme.shapes.small,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = c,
        ),
        border = BorderStroke(1.dp, c.copy(alpha = if (enabled) 0.38f else 0.22f)),
        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
    ) {
        Icon(icon, null, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        Text(text, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

private fun load(
    scope: CoroutineScope, session: RouterSession,
    items: MutableState<List<PppSecret>>,
    prices: MutableState<Map<String, Int>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // Runs in the caller's scope and returns immediately. On success items, prices and error are
    // replaced together; on failure the previous items and prices stay and only the error message
    // changes. loading turns false in both cases.
    scope.launch {
        try { val (list, pr) = WelnonexRepository.pppSecretsWithPrices(session); items.value = list; prices.value = pr; error.value = null }
        catch (e: Exception) { error.value = e.message ?: "Gagal memuat data" }
        finally { loading.value = false }
    }
}

/** Same loader for the menu, billing-day and isolir helpers that reload the list after a router call. */
internal fun loadPppSecrets(
    scope: CoroutineScope, session: RouterSession, items: MutableState<List<PppSecret>>,
    prices: MutableState<Map<String, Int>>, error: MutableState<String?>, loading: MutableState<Boolean>,
) = load(scope, session, items, prices, error, loading)

private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

// Tags of the secrets on screen: the due day ([Due:DD]) and who paid this month ([Paid:yyyy-MM]).
private var dueDaysByName: Map<String, Int> = emptyMap()
/**
 * Both maps are top-level, so one copy is shared by every composition of this screen. cacheTags
 * overwrites them during composition, and the counts and cards read them right after.
 */
private var paidNames: Set<String> = emptySet()

/**
 * Rebuilt from the given list on every recomposition of the screen. The period is the current year
 * and month formatted with Locale.US, so only a paid tag for the current month puts a name in
 * paidNames; a tag for an earlier month leaves the secret unpaid. Both are keyed by name, so if
 * two secrets share a name, the later one's due day wins.
 */
private fun cacheTags(list: List<PppSecret>) {
    val month = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
    dueDaysByName = list.mapNotNull { s -> TagSecret.dueDay(s.comment)?.let { s.name to it } }.toMap()
    paidNames = list.filter { TagSecret.paidPeriod(it.comment) == month }.map { it.name }.toSet()
}

/** Tandai PPP sudah lunas, lalu muat ulang daftar. */
private fun markPppPaid(secret: PppSecret, busy: MutableState<Boolean>, scope: CoroutineScope,
                        session: RouterSession, items: MutableState<List<PppSecret>>,
                        prices: MutableState<Map<String, Int>>, error: MutableState<String?>, loading: MutableState<Boolean>) {
    // busy is cleared before the toast and the reload. The second element of the result pair is
    // the message shown, and the list is reloaded afterwards so the cards and counts are rebuilt
    // from fresh data.
    scope.launch {
        setBusy(busy, true)
        val msg = AppState.tandaiPppLunas(secret).second
        setBusy(busy, false)
        AppState.toast(msg)
        load(scope, session, items, prices, error, loading)
    }
}
