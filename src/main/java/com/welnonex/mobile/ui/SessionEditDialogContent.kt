/*
 * Renders the session edit form as a flat list of labelled inputs in two sections, MikroTik
 * connection and HOTSPOTKU data, split by a divider. Each field shows the value of its
 * MutableState and writes every edit straight back into it, so the caller owns all the state and
 * reads it when saving. Nothing here validates or converts input. Every value stays a String.
 */
package com.welnonex.mobile.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp

import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.ui.common.DropdownField
import com.welnonex.mobile.ui.common.FormField

/**
 * Form body of the session edit dialog: MikroTik connection fields followed by
 * the HOTSPOTKU settings. The password hint is only shown when editing an
 * existing [session].
 */
@Composable
internal fun SessionEditDialogContent(
    session: RouterSession?,
    nameState: MutableState<String>,
    hostState: MutableState<String>,
    portState: MutableState<String>,
    userState: MutableState<String>,
    passState: MutableState<String>,
    hotspotNameState: MutableState<String>,
    dnsNameState: MutableState<String>,
    currencyState: MutableState<String>,
    autoLoadState: MutableState<String>,
    idleTimeoutState: MutableState<String>,
    trafficInterfaceState: MutableState<String>,
    liveReportState: MutableState<String>,
) {
    Text("MikroTik", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    FormField("Nama Session", nameState.value, { nameState.value = it }, placeholder = "contoh: wifi-rumah")
    FormField("IP MikroTik", hostState.value, { hostState.value = it }, placeholder = "192.168.88.1 atau ddns.net:8728")
    // Port is kept as text, so an empty value can reach the caller. KeyboardType.Number only picks
    // the soft keyboard and does not filter what is typed.
    FormField("Port API", portState.value, { portState.value = it }, keyboardType = KeyboardType.Number, placeholder = "kosongkan = otomatis (8728/8729/8291/8080)")
    FormField("Username", userState.value, { userState.value = it }, placeholder = "admin")
    FormField("Password", passState.value, { passState.value = it }, isPassword = true)
    // A null session means a new session is being created, so the stored-password hint is skipped.
    if (session != null) {
        Text(
            "Saat edit, password lama sudah terisi otomatis — perbarui hanya jika salah. Cek huruf besar/kecil, simbol, dan spasi di akhir.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }
    Text(
        "Port boleh dikosongkan — aplikasi akan mencoba 8728, 8729, 8291, 8080 otomatis. Pastikan service API aktif: /ip service enable api",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
    )
    DividerH()
    Text("HOTSPOTKU Data", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    FormField("Hotspot Name", hotspotNameState.value, { hotspotNameState.value = it }, placeholder = "contoh: WIFIKITA")
    FormField("DNS Name", dnsNameState.value, { dnsNameState.value = it }, placeholder = "IP > Hotspot > Server Profiles > DNS Name")
    FormField("Currency", currencyState.value, { currencyState.value = it }, placeholder = "Rp")
    // The placeholder mentions a minimum of 10 seconds, but this form does not enforce it. Any
    // clamping must happen where the value is used.
    FormField("Auto load", autoLoadState.value, { autoLoadState.value = it }, keyboardType = KeyboardType.Number, placeholder = "10 (detik, min 10)")
    // The options are fixed strings, and "disable" sits beside the minute values. Whatever reads
    // idleTimeoutState must handle both the numbers and that word.
    DropdownField("Idle Timeout", listOf("5", "10", "30", "60", "disable"), idleTimeoutState.value, { idleTimeoutState.value = it })
    // The placeholder describes the number as a 1-based position in the interface list, for
    // example 1 for the first interface.
    FormField("Traffic Interface", trafficInterfaceState.value, { trafficInterfaceState.value = it }, keyboardType = KeyboardType.Number, placeholder = "1 = interface pertama (IP > Interfaces)")
    DropdownField("Live Report", listOf("enable", "disable"), liveReportState.value, { liveReportState.value = it })
}
