/*
 * Shows the PPPoE secrets that are enabled but absent from the router's active-session list, lets
 * the user search them, and offers a WhatsApp chat and a location dialog for each one. The polling
 * effect calls load, which fetches the active sessions and the secrets from WelnonexRepository and
 * writes the result into the screen's Compose state through callbacks. On each composition, those
 * secrets are joined to AppState.customers by trimmed, lowercased PPP name to pick a phone and a
 * customer record, then filtered by the search text and drawn as OfflineCard items. Setting
 * lokasiFor opens LokasiOfflineDialog, which reads the stored location, takes a GPS fix through
 * LokasiSaya, and writes the result back through AppState.updateCustomer or AppState.addCustomer.
 */
package com.welnonex.mobile.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.data.CustomerPlace
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.PppSecret
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.ui.common.AsyncScreen
import com.welnonex.mobile.util.HasilLokasi
import com.welnonex.mobile.util.LokasiSaya
import com.welnonex.mobile.util.MapMemory
import com.welnonex.mobile.util.WaNumber
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Colours only the WhatsApp button on each card: its text and icon at full strength, and its
 * border at 50% alpha.
 */
private val WaGreen = Color(0xFF1EB035)

/**
 * PPPoE Offline — daftar secret PPPoE yang tidak disabled tapi tidak ada di daftar active,
 * dimuat ulang tiap 15 detik. Nomor WhatsApp & lokasi diambil dari [AppState.customers]
 * (dicocokkan lewat nama PPP), dengan cadangan nomor dari comment secret.
 */
@Composable
fun PppOfflineScreen() {
    // With no router selected, the screen draws nothing and no polling effect is started.
    val session = AppState.selected ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val customers = AppState.customers
    var offline by remember { mutableStateOf<List<PppSecret>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    // The secret whose location dialog is open. A non-null value shows LokasiOfflineDialog at the
    // end of this function, and the dialog's dismiss callback sets it back to null.
    var lokasiFor by remember { mutableStateOf<PppSecret?>(null) }

    // Pelanggan dikelompokkan per nama PPP (trim + lowercase), supaya lookup per baris cukup satu map.
    val customerByPpp = remember(customers.toList()) {
        // Customers with a blank pppName are dropped, so they can never match a secret. Names that
        // differ only by case or surrounding spaces, such as "Budi " and "budi", fall into the
        // same "budi" group.
        customers
            .filter { it.pppName.isNotBlank() }
            .groupBy { it.pppName.trim().lowercase() }
    }

    // Keyed on session.id so that switching routers cancels the polling loop, and the loads it
    // started, and starts a new one, while recomposition alone leaves it running. The first load
    // runs right away, and after that one runs every 15 seconds until the screen leaves composition.
    LaunchedEffect(session.id) {
        // loading starts as true, so the spinner shows until this first load's finally block calls
        // busy(false).
        load(this, session, { offline = it }, { error = it }, { loading = it })
        while (isActive) {
            delay(15_000L)
            // Polling loads never set loading back to true, so each refresh after the first
            // replaces the list without showing the spinner again.
            load(this, session, { offline = it }, { error = it }, { loading = it })
        }
    }

    // Recomputed on every recomposition, including each keystroke in the search field. The lookup
    // key is normalized the same way as the grouping key, so a secret named "Budi " finds the
    // customers grouped under "budi".
    val rowsAll = offline.map { s ->
        val k = s.name.trim().lowercase()
        // Prefers the first matching customer that has a phone number and otherwise takes the
        // first match, so a row can still show an address and location even when it has no phone.
        val pinned = customerByPpp[k]?.firstOrNull { it.phone.isNotBlank() }
            ?: customerByPpp[k]?.firstOrNull()
        // The customer's phone wins whenever it is non-blank. Otherwise the number comes from
        // WaNumber.firstPhoneIn on the secret's comment.
        val wa = pinned?.phone?.takeIf { it.isNotBlank() } ?: WaNumber.firstPhoneIn(s.comment)
        // phone keeps the number as found and is what the card displays and the search matches
        // against. wa is the WaNumber.normalize form that is passed to openWhatsApp.
        OfflineRow(s, pinned, wa, WaNumber.normalize(wa))
    }
    // A blank query keeps every row. Otherwise a row stays if its name, comment, profile or raw
    // phone contains the query, ignoring case. The normalized wa value is not searched.
    val rows = rowsAll.filter {
        query.isBlank() || it.secret.name.contains(query, true) ||
            it.secret.comment.contains(query, true) || it.secret.profile.contains(query, true) ||
            it.phone.contains(query, true)
    }

    // A retry sets loading and clears error before it starts, and its coroutine runs in the
    // screen's scope. Because of that, a router switch that restarts the polling effect does not
    // cancel the retry.
    AsyncScreen(loading, error, onRetry = {
        loading = true; error = null
        load(scope, session, { offline = it }, { error = it }, { loading = it })
    }) {
        Column(Modifier.fillMaxSize()) {
            OutlinedTextField(query, { query = it }, singleLine = true,
                placeholder = { Text("Cari nama, profile, comment, nomor HP") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                shape = MaterialTheme.shapes.small)
            // Two different empty states share this branch. If no secret is offline at all, the
            // "all online" message wins even while a query is typed. Otherwise the empty list
            // comes from the filter, and the query is echoed back.
            if (rows.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.CloudOff, null, Modifier.size(40.dp),
                            tint = MaterialTheme.colorScheme.secondary)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            when {
                                offline.isEmpty() -> "Semua pelanggan PPPoE sedang online"
                                else -> "Tidak ada hasil untuk \"$query\""
                            },
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            } else LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The count reflects the filtered rows, so it drops as the query narrows the list.
                item {
                    Text(
                        if (query.isBlank()) "${rows.size} pelanggan offline"
                        else "${rows.size} hasil untuk \"$query\"",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Keying items by secret.id keeps each card's identity across the 15-second
                // reloads and while filtering. This requires ids to be unique, because LazyColumn
                // rejects duplicate keys.
                items(rows, key = { it.secret.id }) { row ->
                    OfflineCard(row,
                        onWhatsApp = { openWhatsApp(context, session.hotspotName, row.secret.name, it) },
                        onLokasi = { lokasiFor = row.secret })
                }
                item { Spacer(Modifier.height(12.dp)) }
            }
        }
    }

    // The dialog sits outside AsyncScreen, so it is composed whether the list is loading, in error
    // or showing content.
    lokasiFor?.let { sel -> LokasiOfflineDialog(sel) { lokasiFor = null } }
}

/**
 * Each call launches its own coroutine in [scope] (the polling effect's, or the screen's for a
 * retry) and reports back only through the three callbacks. A manual retry during a poll can
 * therefore run in parallel, and whichever finishes last sets the list. busy(false) sits in
 * finally, so the spinner clears on success and on failure alike.
 */
private fun load(scope: CoroutineScope, session: RouterSession, done: (List<PppSecret>) -> Unit,
    fail: (String?) -> Unit, busy: (Boolean) -> Unit) {
    scope.launch {
        try {
            // Only names are compared, and they must match exactly, unlike the case-insensitive
            // customer match. For example, secrets a, b and c with active {b}, where c is
            // disabled, give [a]. fail(null) runs only after a successful done, so a stale error
            // clears once data arrives. CancellationException is rethrown so that cancelling the
            // polling effect is not shown as an error.
            val active = WelnonexRepository.pppActive(session).map { it.name }.toSet()
            val secrets = WelnonexRepository.pppSecrets(session)
            done(secrets.filter { it.name !in active && !it.disabled }.sortedBy { it.name })
            fail(null)
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { fail(e.message ?: "Gagal memuat data") } finally { busy(false) }
    }
}

// ---------- Baris & Card ----------

/** Baris PPPoE yang sedang tidak tersambung, dipadankan ke data pelanggan. */
private data class OfflineRow(
    val secret: PppSecret,
    val customer: CustomerPlace?,
    val phone: String,
    val wa: String,
) {
    /** true bila profil atau komentar akun ini memuat penanda isolir. */
    val isolated: Boolean
        get() = secret.profile.contains("isolir", ignoreCase = true) ||
            secret.comment.contains("ISOLIR", ignoreCase = true)
}

/**
 * Draws one offline row. The top line holds a letter avatar, the name, and the OFFLINE badge plus
 * an ISOLIR badge when isolated. Below it come the profile/comment line, the address when one is
 * known, the phone row with its WhatsApp action, and the location button.
 */
@Composable
private fun OfflineCard(row: OfflineRow, onWhatsApp: (String) -> Unit, onLokasi: () -> Unit) {
    val s = row.secret
    val isolated = row.isolated
    // Isolated accounts take the error colour for the avatar and the OFFLINE badge, and all other
    // accounts take the tertiary colour.
    val accent = if (isolated) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.tertiary
    Card(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        elevation = CardDefaults.cardElevation(0.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(34.dp).background(accent.copy(alpha = 0.14f), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center) {
                    // take(1) on an empty name gives an empty string, so the avatar box is then
                    // left blank.
                    Text(s.name.take(1).uppercase(),
                        style = MaterialTheme.typography.titleSmall, color = accent, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(s.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                        Spacer(Modifier.width(6.dp))
                        MiniBadge("OFFLINE", accent)
                        if (isolated) { Spacer(Modifier.width(4.dp)); MiniBadge("ISOLIR", MaterialTheme.colorScheme.error) }
                    }
                    // A blank profile becomes "-", and a blank comment is dropped before joining.
                    // For example, profile "10M" with an empty comment gives "10M", and an empty
                    // profile with comment "rumah" gives "- · rumah".
                    Text(listOf(s.profile.ifBlank { "-" }, s.comment).filter { it.isNotBlank() }.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Alamat, nomor WhatsApp, dan tombol lokasi
            val wa = row.wa
            // The address appears only when a customer record was matched and its address is not
            // blank.
            row.customer?.address?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                Text("Alamat: $it", style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Phone, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(8.dp))
                // Tapping the number and pressing the button both call onWhatsApp with the
                // normalized number. The display falls back to that number when the raw phone is
                // blank. When wa is blank, a hint replaces the number and no WhatsApp button is
                // drawn.
                if (wa.isNotBlank()) Text(row.phone.ifBlank { wa }, style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.weight(1f).clickable { onWhatsApp(wa) })
                else Text("Nomor HP belum ada — isi di Lokasi Pelanggan atau comment secret",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                if (wa.isNotBlank()) OutlinedButton({ onWhatsApp(wa) }, shape = MaterialTheme.shapes.small,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = WaGreen),
                    border = BorderStroke(1.dp, WaGreen.copy(alpha = 0.5f)),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                    modifier = Modifier.height(34.dp)) {
                    Icon(Icons.Default.Chat, null, Modifier.size(15.dp)); Spacer(Modifier.width(4.dp))
                    Text("WhatsApp", style = MaterialTheme.typography.labelMedium)
                }
            }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onLokasi, shape = MaterialTheme.shapes.small,
                modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
                Icon(Icons.Default.PinDrop, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp))
                // The label tells whether the matched customer already has saved coordinates. The
                // button opens the same dialog either way.
                Text(if (row.customer?.hasLocation == true) "Lokasi Pelanggan" else "Lokasi Offline",
                    style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * Dialog lokasi pelanggan offline: menampilkan lokasi tersimpan, mengambil posisi GPS HP lewat
 * [LokasiSaya], dan menyimpan posisi itu sebagai lokasi pelanggan.
 */
@Composable
private fun LokasiOfflineDialog(secret: PppSecret, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val customers = AppState.customers
    // Matches on trimmed pppName first, ignoring case, and falls back to the customer's display
    // name. The result is recomputed only when the customer count or the secret id changes.
    val tersimpan = remember(customers.size, secret.id) {
        customers.firstOrNull { !it.pppName.isBlank() && it.pppName.trim().equals(secret.name.trim(), ignoreCase = true) }
            ?: customers.firstOrNull { it.name.trim().equals(secret.name.trim(), ignoreCase = true) }
    }
    // Set only by a successful GPS fix. While it is null, the save button stays hidden.
    var posisiGps by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // True while a GPS fix is in progress. It disables the fetch button and makes a second click
    // return early, so only one fetch runs at a time.
    var sedangCari by remember { mutableStateOf(false) }
    var pesan by remember { mutableStateOf<String?>(null) }

    // Handles the permission request launched from the fetch button. Either fine or coarse
    // location counts as granted, and a grant starts the same fetch as the button. A refusal only
    // sets a message that tells the user where to enable the permission.
    val mintaIzin = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { hasil ->
        val diberikan = hasil[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            hasil[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (diberikan) {
            sedangCari = true
            scope.launch {
                // LokasiSaya.ambil returns one of three HasilLokasi cases. Each case either stores
                // the coordinates and clears the message, or sets an error message.
                when (val h = LokasiSaya.ambil(context)) {
                    is HasilLokasi.Berhasil -> { posisiGps = h.lat to h.lon; pesan = null }
                    is HasilLokasi.Gagal -> pesan = h.pesan
                    HasilLokasi.IzinDiperlukan -> pesan = "Izin lokasi belum diberikan."
                }
                sedangCari = false
            }
        } else pesan = "Izin lokasi ditolak. Nyalakan lewat Pengaturan HP › Aplikasi › HOTSPOTKU › Izin › Lokasi."
    }

    // The dialog has a single close button. The map and save actions dismiss it themselves after
    // they finish.
    AlertDialog(onDismissRequest = onDismiss,
        title = { Text("Lokasi ${secret.name}", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                Text("Lokasi tersimpan", style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Coordinates are shown with five decimals, so a latitude of -6.2000001 appears as
                // -6.20000.
                if (tersimpan != null && tersimpan.hasLocation) {
                    Text("%.5f, %.5f".format(tersimpan.lat, tersimpan.lon),
                        style = MaterialTheme.typography.bodyMedium)
                    // Stores the saved point in MapMemory at zoom 17 before asking AppState to
                    // open the customer map, then closes this dialog.
                    OutlinedButton(
                        onClick = {
                            MapMemory.update(tersimpan.lat, tersimpan.lon, 17.0)
                            AppState.requestOpen(Screen.CustomerMap)
                            onDismiss()
                        },
                        shape = MaterialTheme.shapes.small,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Default.Map, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Tampilkan di Peta")
                    }
                } else Text("Belum ada lokasi tersimpan untuk pelanggan ini.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)

                Spacer(Modifier.height(2.dp))
                Text("Posisi GPS kamu sekarang", style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                posisiGps?.let {
                    Text("%.5f, %.5f".format(it.first, it.second), style = MaterialTheme.typography.bodyMedium)
                    // An existing record keeps all its fields and gets only the new lat and lon.
                    // Without one, a new customer is created that uses the secret name as both
                    // pppName and name, so later matches on this screen find it.
                    Button(
                        onClick = {
                            if (tersimpan != null) AppState.updateCustomer(
                                tersimpan.copy(lat = it.first, lon = it.second)
                            ) else AppState.addCustomer(
                                CustomerPlace(pppName = secret.name, name = secret.name,
                                    note = "Dibuat dari halaman PPPoE Offline",
                                    lat = it.first, lon = it.second)
                            )
                            AppState.toast("Lokasi ${secret.name} disimpan")
                            onDismiss()
                        },
                        shape = MaterialTheme.shapes.small,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Default.Check, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Simpan sebagai lokasi pelanggan ini")
                    }
                }
                // If permission is already granted, the fix is fetched directly. Otherwise the
                // permission launcher is started, and its callback runs the fetch once the user
                // grants access.
                OutlinedButton(
                    onClick = {
                        if (sedangCari) return@OutlinedButton
                        if (LokasiSaya.izinDiberikan(context)) {
                            // The old message is cleared as a new fetch begins, so only the
                            // outcome of the latest attempt is shown.
                            sedangCari = true; pesan = null
                            scope.launch {
                                when (val h = LokasiSaya.ambil(context)) {
                                    is HasilLokasi.Berhasil -> { posisiGps = h.lat to h.lon; pesan = null }
                                    is HasilLokasi.Gagal -> pesan = h.pesan
                                    HasilLokasi.IzinDiperlukan -> pesan = "Izin lokasi belum diberikan."
                                }
                                sedangCari = false
                            }
                        } else mintaIzin.launch(LokasiSaya.izinDiminta)
                    },
                    shape = MaterialTheme.shapes.small,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !sedangCari,
                ) {
                    if (sedangCari) CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                    else Icon(Icons.Default.MyLocation, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    // The label follows the fetch state. While searching it shows progress, after
                    // a fix it offers to fetch again, and before any fix it offers the first
                    // fetch.
                    Text(
                        when {
                            sedangCari -> "Mencari lokasi..."
                            posisiGps != null -> "Ambil ulang GPS"
                            else -> "Ambil GPS sekarang"
                        }
                    )
                }
                // Holds errors from the permission callback and from either fetch path, and is
                // drawn in the error colour.
                pesan?.let {
                    Text(it, style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text("Tutup") } },
        shape = MaterialTheme.shapes.large,
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
    )
}

/**
 * Opens a WhatsApp chat link for waNumber with a prefilled message. A blank number stops here with
 * a toast and no intent.
 */
private fun openWhatsApp(context: Context, hotspotName: String, customer: String, waNumber: String) {
    if (waNumber.isBlank()) {
        AppState.toast("Nomor HP pelanggan belum diisi"); return
    }
    // A blank hotspot name falls back to "hotspot". For example, customer "budi" with no hotspot
    // name gives a message starting "Halo budi, ini admin hotspot."
    val message = "Halo $customer, ini admin ${hotspotName.ifBlank { "hotspot" }}. " +
        "Koneksi PPPoE Bapak/Ibu sedang tidak aktif. Mohon dicek, terima kasih."
    try {
        // The message is URI-encoded into the text query parameter and opened with ACTION_VIEW.
        // Any exception from startActivity, such as no activity able to handle the intent, is
        // turned into a toast instead of a crash.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$waNumber?text=${Uri.encode(message)}")),
        )
    } catch (_: Exception) { AppState.toast("WhatsApp tidak terpasang di HP ini") }
}
