/*
 * Two screens act on the router session selected in AppState, and each draws nothing when no
 * session is selected. ToolsScreen starts repository commands (user export, expired-user cleanup,
 * reboot, shutdown) in coroutines. The last three first pass through a confirmation dialog, and a
 * shared busy flag disables the buttons while a command runs. PingTestScreen shows the phone's
 * IPv4 addresses and a same-subnet guess against the router host. It then runs connection tests
 * through pingSingleHost and pingAllCandidates, which get the MutableState holders themselves so
 * they can update host, result, candidates and busy from inside the coroutine.
 */
package com.welnonex.mobile.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.ui.common.FormField
import com.welnonex.mobile.ui.common.SectionHeader
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.launch

// Router operations ported from WELNONEX (process/reboot.php, shutdown.php,
// removeexpiredhotspotuser.php, exportusers.php) plus a Ping test for network diagnostics.
@Composable
fun ToolsScreen() {
    // With no selected session the function returns before creating any remembered state, so
    // nothing is drawn.
    val session: RouterSession = AppState.selected ?: return
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Set to true before each command is launched and cleared in its finally block; while it is
    // true, every action button on this screen is disabled.
    var busy by remember { mutableStateOf(false) }
    // Each confirm flag only decides whether its ConfirmDialog is composed; onConfirm clears the
    // flag before launching, so the dialog closes before the router call starts.
    var confirmReboot by remember { mutableStateOf(false) }
    var confirmShutdown by remember { mutableStateOf(false) }
    var confirmRemoveExpired by remember { mutableStateOf(false) }
    // Holds the last reboot, shutdown or cleanup outcome or error text; the next command
    // overwrites it, and it stays hidden while blank.
    var message by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Tools Router", style = MaterialTheme.typography.titleMedium)
        Text(
            "Fitur perintah router seperti di WELNONEX (process/reboot.php, shutdown.php, removeexpiredhotspotuser.php, exportusers.php).",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        SectionHeader("Ekspor Data")
        OutlinedButton(
            onClick = {
                busy = true
                scope.launch {
                    // The router's user list is exported as CSV (one header line, one line per
                    // user) and placed on the clipboard.
                    try {
                        val csv = WelnonexRepository.exportUsersCsv(session)
                        // Counts non-blank lines minus one for the header, e.g. a header, three
                        // user lines and a trailing newline give 4 non-blank lines and a count of
                        // 3.
                        val count = csv.lines().count { it.isNotBlank() } - 1
                        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                            .setPrimaryClip(ClipData.newPlainText("hotspot-users.csv", csv))
                        // The toast runs only if the export and setPrimaryClip both returned
                        // without throwing, so it reports a copy that actually happened.
                        AppState.toast(
                            "$count user random diekspor ke clipboard (paste di script generator voucher WELNONEX)"
                        )
                    } catch (e: Exception) {
                        // Errors go to a toast here, while reboot, shutdown and cleanup report
                        // through the message text below.
                        AppState.toast(e.message ?: "Gagal")
                    } finally {
                        // Clearing busy in finally re-enables the buttons after a failure as well;
                        // without it an exception would leave the screen locked.
                        busy = false
                    }
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Copy User Random-Aktif ke Clipboard (WELNONEX)") }

        SectionHeader("Pembersihan")
        OutlinedButton(
            onClick = { confirmRemoveExpired = true },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Hapus User Hotspot Expired") }

        SectionHeader("Zona Bahaya")
        Card(
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(Modifier.padding(12.dp)) {
                Text(
                    "Perintah di bawah memengaruhi router langsung. Pastikan Anda sedang tidak terhubung remot ke router yang sama",
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(8.dp))
                // Pressing the button only raises confirmReboot; the router call happens in the
                // dialog's onConfirm further down.
                Button(
                    onClick = { confirmReboot = true },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF6C00))
                ) { Text("Reboot Router") }
                Spacer(Modifier.height(6.dp))
                Button(
                    onClick = { confirmShutdown = true },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text("Shutdown Router") }
            }
        }

        if (message.isNotBlank()) {
            Text(message, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(24.dp))
    }

    // The dialogs sit outside the scrolling Column, so they are composed whenever their flag is
    // true, whatever the scroll position.
    if (confirmReboot) {
        ConfirmDialog(
            "Reboot Router",
            "Reboot router \"${session.name}\" sekarang? Koneksi internet akan terputus sesaat.",
            "Reboot",
            onConfirm = {
                confirmReboot = false; busy = true
                scope.launch {
                    try {
                        // A true result shows "selesai" and false shows "gagal"; an exception
                        // replaces the message with its text, or "Gagal" when the text is null.
                        val r = WelnonexRepository.rebootRouter(session)
                        message = "Reboot: ${if (r) "selesai" else "gagal"}"
                    } catch (e: Exception) { message = e.message ?: "Gagal" } finally { busy = false }
                }
            },
            onDismiss = { confirmReboot = false }
        )
    }
    if (confirmShutdown) {
        ConfirmDialog(
            "Shutdown Router",
            "Matikan router \"${session.name}\"? Router harus dinyalakan manual kembali!",
            "Shutdown",
            onConfirm = {
                confirmShutdown = false; busy = true
                scope.launch {
                    try {
                        val r = WelnonexRepository.shutdownRouter(session)
                        message = "Shutdown: ${if (r) "selesai" else "gagal"}"
                    } catch (e: Exception) { message = e.message ?: "Gagal" } finally { busy = false }
                }
            },
            onDismiss = { confirmShutdown = false }
        )
    }
    if (confirmRemoveExpired) {
        ConfirmDialog(
            "Hapus User Expired",
            "Hapus semua hotspot user yang sudah expired?",
            "Hapus",
            onConfirm = {
                confirmRemoveExpired = false; busy = true
                scope.launch {
                    try {
                        // The repository returns the number of users removed, which goes straight
                        // into the message; zero is shown as is.
                        val n = WelnonexRepository.removeExpiredUsers(session)
                        message = "Dihapus: $n user expired"
                    } catch (e: Exception) { message = e.message ?: "Gagal" } finally { busy = false }
                }
            },
            onDismiss = { confirmRemoveExpired = false }
        )
    }
}

@Composable
fun PingTestScreen() {
    val session = AppState.selected ?: return
    val scope = rememberCoroutineScope()
    // The MutableState object is kept as well as the delegate because the ping helpers take the
    // holder itself; both the text field and the helpers read and write the same state.
    val hostState = remember { mutableStateOf(session.effectiveHost) }
    var host by hostState
    // Expects session.portCandidates to be non-empty, since first() throws on an empty list.
    var port by remember { mutableStateOf(session.portCandidates.first().toString()) }
    val resultState = remember { mutableStateOf("") }
    var result by resultState
    // Pairs of port and status text; cleared before each all-ports run, and the results card is
    // hidden while the list is empty.
    val candidatesState = remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    var candidates by candidatesState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // local (phone) IPv4 addresses for network-reachability diagnosis
    val deviceIps = remember {
        // Computed once when the screen enters composition and not refreshed if the phone's
        // network changes; any exception while listing interfaces yields an empty list.
        try {
            // Flattens the addresses of all interfaces and keeps non-loopback IPv4 ones; a null
            // hostAddress becomes "" and is then dropped.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .flatMap { Collections.list(it.inetAddresses) }
                .filter { it is Inet4Address && !it.isLoopbackAddress }
                .map { it.hostAddress ?: "" }
                .filter { it.isNotBlank() }
        } catch (e: Exception) { emptyList() }
    }
    // Taken from the session, not from the editable host field, so the subnet check ignores edits
    // to the field.
    val routerIp = session.effectiveHost
    val sameSubnet = deviceIps.any { ip ->
        val a = ip.split(".")
        val b = routerIp.split(".")
        a.size == 4 && b.size == 4 && a[0] == b[0] && a[1] == b[1] && a[2] == b[2]
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Ping Test & Diagnosa", style = MaterialTheme.typography.titleMedium)
        Text(
            "Tes koneksi TCP ke router (seperti status/ping-test.php di WELNONEX). Cek dulu apakah IP/port router bisa dijangkau dari HP ini.",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("Info Jaringan HP", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                // joinToString on an empty list gives "", so ifBlank swaps in the not-detected
                // text.
                Text(
                    "IP HP: ${deviceIps.joinToString().ifBlank { "tidak terdeteksi" }}",
                    fontSize = 12.sp
                )
                Text("Router: $routerIp", fontSize = 12.sp)
                Text(
                    if (sameSubnet) "✓ HP dan router satu jaringan (subnet sama)"
                    else "✗ HP TIDAK satu jaringan dengan router — sambungkan HP ke WiFi/LAN yang sama",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (sameSubnet) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error
                )
            }
        }

        FormField("Host / IP", host, { host = it },
            placeholder = "10.20.30.1 atau ddns.net")
        // The port text is parsed only when the single-port button is pressed. It is trimmed, and
        // a blank or non-numeric value falls back to 8728, e.g. " 8291 " gives 8291 and "abc"
        // gives 8728.
        FormField("Port", port, { port = it },
            keyboard = KeyboardType.Number,
            placeholder = "8728 / 8729 / 8291 / 8080")

        // Disabled while busy or when the host is blank, so the ping always gets a non-blank host.
        Button(
            onClick = {
                val p = port.trim().toIntOrNull() ?: 8728
                busy = true; result = "Mengetes $host:$p ..."
                // pingSingleHost never throws (a failed connection is a result) and clears busy.
                scope.launch { pingSingleHost(p, hostState, busyState, resultState) }
            },
            enabled = !busy && host.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (busy) "Mengetes..." else "Tes Satu Port") }

        // Tests the session's portCandidates list and ignores the Port field, while still using
        // the current host field through hostState.
        OutlinedButton(
            onClick = {
                busy = true; candidates = emptyList()
                // Each port's row shows as soon as it is tested; a failed port starts with "GAGAL"
                // and is drawn in the error colour.
                scope.launch { pingAllCandidates(session, hostState, candidatesState, busyState) }
            },
            enabled = !busy && host.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) { Text("Tes Semua Port (${session.portCandidates.joinToString()})") }

        // Only the single-port test writes this text, and the all-ports button does not clear it,
        // so both result cards can be on screen together.
        if (result.isNotBlank()) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Text(result, modifier = Modifier.padding(12.dp), fontSize = 13.sp)
            }
        }

        if (candidates.isNotEmpty()) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("Hasil tes semua port:", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    // Only a status beginning with "OK" is drawn in the primary colour; every
                    // other status uses the error colour.
                    candidates.forEach { (p, status) ->
                        Text(
                            "port $p: $status",
                            fontSize = 12.sp,
                            color = if (status.startsWith("OK")) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.error
                        )
                    }
                    // The hint is shown under the port rows whenever at least one port has been
                    // tested.
                    Text(
                        "Kalau semua port GAGAL: HP tidak bisa menjangkau router (beda jaringan / IP salah). " +
                                "Kalau port 8728 OK tapi Connect gagal: kirim screenshot hasil ini.",
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
