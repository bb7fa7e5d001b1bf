/*
 * Builds the license activation screen as one composable that reads the current license and device
 * code from AppState and shows either an "active license" card or a code entry form. The form's
 * state (typed code, busy flag, error and success messages) lives in remembered Compose state.
 * activate() checks that state, then passes the trimmed code to AppState.activateLicense and
 * updates the state from its callback. Unlinking first opens a confirmation dialog, then calls
 * AppState.unlinkLicense and reports the result inline or as a toast. Most texts, and one button,
 * change with LicenseConfig.isActivationConfigured(). Private helpers open external pages through
 * ACTION_VIEW intents and draw label/value rows and colored message boxes.
 */
package com.welnonex.mobile.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.data.license.LicenseConfig
import com.welnonex.mobile.ui.common.ConfirmDialog
import com.welnonex.mobile.ui.common.FormField
import com.welnonex.mobile.ui.common.ModernCard
import com.welnonex.mobile.ui.common.SectionHeader
import com.welnonex.mobile.ui.common.StatusBadge
import com.welnonex.mobile.ui.theme.HeroGradient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Layar aktivasi lisensi.
 *
 * MODE aktivasi:
 * - Online (LicenseConfig.isActivationConfigured): pengguna boleh tempel Kode Voucher (VC-...)
 *   atau Kode Aktivasi lama (AK-...); aplikasi menghubungi server satu kali.
 * - Tanpa server: kode lisensi yang sah berlaku di HP mana saja.
 */
@Composable
fun ActivationScreen() {
    // The context is read during composition and kept here so that click handlers, which run
    // outside composition, can start activities with it.
    val ctx = LocalContext.current
    // Holds the typed code. The field's onValueChange keeps it uppercase, and a successful
    // activation resets it to empty.
    var code by remember { mutableStateOf("") }
    // True from the moment a request is sent until its callback runs. While true, the button is
    // disabled and shows a spinner, and activate() ignores further calls.
    var busy by remember { mutableStateOf(false) }
    // Only the entry form shows error and success. activate() clears both before each request, the
    // callback sets exactly one of them, and every edit in the field clears both again.
    var error by remember { mutableStateOf<String?>(null) }
    var success by remember { mutableStateOf<String?>(null) }
    // Kept apart from error because the unlink result is shown inside the active-license card,
    // which is composed in place of the form.
    var unlinkError by remember { mutableStateOf<String?>(null) }
    // Controls whether the unlink confirmation dialog at the bottom of this function is composed.
    var confirmUnlink by remember { mutableStateOf(false) }

    // A null license selects the entry form below, and a non-null one selects the active-license
    // card. The value is read on each composition of this function.
    val license = AppState.license
    // Keyed on activatedAt, so the formatter is rebuilt only when the timestamp changes.
    // Date(Long) treats the value as epoch milliseconds. The pattern gives day, abbreviated month
    // name in the Indonesian locale, year, and 24-hour time. Without a license the label is "-".
    val activatedLabel = remember(license?.activatedAt) {
        license?.let {
            SimpleDateFormat("dd MMM yyyy, HH:mm", Locale("id")).format(Date(it.activatedAt))
        } ?: "-"
    }

    // This is a local function, so it reads and writes the screen's remembered state directly.
    fun activate() {
        // This repeats the button's enabled condition. It rejects blank input and a second tap
        // made before the first request has finished.
        if (code.isBlank() || busy) return
        busy = true
        error = null
        success = null
        // Trimming drops spaces picked up when pasting. The callback clears busy in both outcomes.
        // It empties the field only on success, so a rejected code stays in place for correction.
        AppState.activateLicense(code.trim()) { ok, msg ->
            busy = false
            if (ok) { success = msg; code = "" } else { error = msg }
        }
    }

    // The outer Box paints the theme background behind everything. The inner Column scrolls
    // vertically, so the cards below stay reachable on short screens.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This is the header band with a gradient background. Its subtitle text depends on the
            // activation mode.
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(Brush.linearGradient(HeroGradient))
                    .padding(horizontal = 28.dp, vertical = 44.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .size(72.dp)
                            .background(Color.White.copy(alpha = 0.18f), RoundedCornerShape(22.dp)),
                    ) {
                        Icon(
                            Icons.Default.VerifiedUser,
                            null,
                            Modifier.size(36.dp),
                            tint = Color.White,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Aktivasi HOTSPOTKU",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        if (LicenseConfig.isActivationConfigured()) {
                            "Aktifkan sekali dengan internet, setelah itu tanpa internet"
                        } else {
                            "Satu kode lisensi berlaku di HP mana saja"
                        },
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // This column holds all cards and buttons under the header, with a fixed 12dp gap
            // between its children.
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Device ID card
                ModernCard {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        SectionHeader("ID Perangkat Ini")
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Info, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.width(8.dp))
                            // The device code is set in a monospace font, so similar characters
                            // stay distinct when the user reads it out or copies it by hand.
                            Text(
                                AppState.deviceCode,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        // In online mode the device ID is framed as proof of purchase. Otherwise
                        // it is labelled as information only.
                        Text(
                            if (LicenseConfig.isActivationConfigured()) {
                                "Jika lupa kode lisensi, kirim ke penjual sebagai bukti pembelian saat melapor kehilangan."
                            } else {
                                "ID ini hanya informasi. Lisensi berlaku di HP mana saja — tidak perlu dikirim ke penjual, cukup kode lisensi Anda."
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // The active-license card and the activation form are never shown together,
                // because the license value alone decides which one is composed.
                if (license != null) {
                    // Sudah aktif
                    ModernCard {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                SectionHeader("Lisensi Aktif")
                                Spacer(Modifier.width(8.dp))
                                StatusBadge("Aktif", MaterialTheme.colorScheme.primary, compact = true)
                            }
                            Spacer(Modifier.height(8.dp))
                            LabelValue("Kode lisensi", license.code)
                            Spacer(Modifier.height(4.dp))
                            LabelValue("Aktivasi", activatedLabel)
                            // Each optional row brings its own spacer inside the if, so a blank
                            // name or store leaves no empty gap.
                            if (license.customerName.isNotBlank()) {
                                Spacer(Modifier.height(4.dp))
                                LabelValue("Nama", license.customerName)
                            }
                            if (license.storeName.isNotBlank()) {
                                Spacer(Modifier.height(4.dp))
                                LabelValue("Toko", license.storeName)
                            }
                            Spacer(Modifier.height(12.dp))
                            Text(
                                if (LicenseConfig.isActivationConfigured()) {
                                    "Lisensi ini terikat ke HP ini. Kalau nanti ganti HP, hubungi penjual untuk melepas ikatannya, lalu aktifkan kode yang sama di HP baru. Data lisensi tidak ikut dalam backup data."
                                } else {
                                    "Lisensi ini tidak terikat HP tertentu, jadi kode yang sama bisa dipakai di HP lain. Data lisensi tidak ikut dalam backup data; melepas lisensi hanya membersihkannya dari HP ini saja."
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Set only by a failed unlink callback, and cleared again when the
                            // next unlink is confirmed.
                            unlinkError?.let { err ->
                                Spacer(Modifier.height(8.dp))
                                ErrorText(err)
                            }
                            Spacer(Modifier.height(8.dp))
                            // This button only opens the confirmation dialog. The unlink itself
                            // starts from the dialog's onConfirm.
                            OutlinedButton(
                                onClick = { confirmUnlink = true },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = MaterialTheme.colorScheme.error,
                                ),
                            ) {
                                Icon(Icons.Default.LockReset, null, Modifier.size(18.dp))
                                Spacer(Modifier.width(8.dp))
                                Text("Lepas lisensi dari HP ini")
                            }
                        }
                    }
                } else {
                    // Form aktivasi
                    ModernCard {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            SectionHeader("Masukkan Kode Lisensi")
                            Spacer(Modifier.height(6.dp))
                            // Uppercasing with Locale.ROOT gives the same result on every device
                            // locale, so letters such as i are not changed by locale-specific
                            // rules. Editing also clears the previous result message, so it never
                            // sits next to different input.
                            FormField(
                                label = "Kode lisensi (VC-XXXX-XXXX-XXXX)",
                                value = code,
                                onValueChange = {
                                    code = it.uppercase(Locale.ROOT)
                                    error = null
                                    success = null
                                },
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                if (LicenseConfig.isActivationConfigured()) {
                                    "Tempel Kode Voucher yang Anda terima setelah membayar (berawalan VC-). Kode aktivasi lama yang berawalan AK- juga diterima. Saat menekan Aktifkan, aplikasi menghubungi server satu kali — pastikan ada internet."
                                } else {
                                    "Masukkan kode lisensi AK-XXXX-XXXX-XXXX milik Anda. Kode yang sah berlaku di HP mana saja, jadi aman kalau Anda pindah HP nanti."
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // At most one of these two messages is non-null at a time, given how
                            // activate() and the callback set them.
                            error?.let { err ->
                                Spacer(Modifier.height(8.dp))
                                ErrorText(err)
                            }
                            success?.let { msg ->
                                Spacer(Modifier.height(8.dp))
                                SuccessText(msg)
                            }
                            Spacer(Modifier.height(10.dp))
                            // The enabled condition matches the guard in activate(), so a tap
                            // while disabled cannot start a second request.
                            Button(
                                onClick = { activate() },
                                modifier = Modifier.fillMaxWidth().height(50.dp),
                                enabled = !busy && code.isNotBlank(),
                                shape = MaterialTheme.shapes.small,
                            ) {
                                // The spinner uses onPrimary so it stays visible on the filled
                                // button while the request is pending.
                                if (busy) {
                                    CircularProgressIndicator(
                                        strokeWidth = 2.dp,
                                        modifier = Modifier.size(18.dp),
                                        color = MaterialTheme.colorScheme.onPrimary,
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Text("Mengaktifkan…")
                                } else {
                                    Icon(Icons.Default.LockOpen, null, Modifier.size(18.dp))
                                    Spacer(Modifier.width(8.dp))
                                    Text("Aktifkan")
                                }
                            }
                        }
                    }
                }

                // WhatsApp seller button (kosongkan untuk menyembunyikan)
                if (LicenseConfig.SELLER_WHATSAPP.isNotBlank()) {
                    // The button is composed only when a seller number is set. openSellerWhatsApp
                    // still checks the number again on its own.
                    OutlinedButton(
                        onClick = { openSellerWhatsApp(ctx) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Default.Chat, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Hubungi Penjual via WhatsApp")
                    }
                }

                // Tautan halaman pelanggan (opsional) — hanya muncul di mode online.
                if (LicenseConfig.isActivationConfigured()) {
                    // The button is composed only in online mode. openSalesPage returns without
                    // any action if salesUrl is blank.
                    OutlinedButton(
                        onClick = { openSalesPage(ctx) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Default.Link, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Beli lisensi / lihat halaman pelanggan")
                    }
                }

                // This footer note differs by mode, like the other explanatory texts on this
                // screen.
                Text(
                    if (LicenseConfig.isActivationConfigured()) {
                        "Catatan: aktivasi hanya butuh internet sekali. Setelah aktif, aplikasi tidak pernah menghubungi server lagi — data router, voucher, dan laporan tetap tersimpan di HP ini."
                    } else {
                        "Catatan: data router, voucher, dan laporan di HP ini tetap aman saat aktivasi. Lisensi hanya mengunci pemakaian aplikasi — kode yang sah bekerja di HP mana pun."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )

                Spacer(Modifier.height(28.dp))
            }
        }
    }

    // The dialog is composed after the main Box, so it is drawn over the screen content.
    if (confirmUnlink) {
        // onConfirm closes the dialog and clears any old error before calling unlinkLicense. A
        // failure is shown inline in the card, and a success message goes to a toast.
        ConfirmDialog(
            title = "Lepas lisensi?",
            message =
                "Lisensi akan dilepas dari HP ini. Kode yang sama tetap bisa dipakai di HP ini maupun HP lain. Anda perlu aktivasi ulang untuk memakai aplikasi di HP ini. Lakukan ini sebelum menyerahkan HP lama ke orang lain.",
            confirmText = "Lepas",
            onConfirm = {
                confirmUnlink = false
                unlinkError = null
                AppState.unlinkLicense { ok, msg ->
                    if (!ok) unlinkError = msg else AppState.toast(msg)
                }
            },
            onDismiss = { confirmUnlink = false },
        )
    }
}

// ── Helpers ─────────────────────────────────────────────────────────────────

private fun openSellerWhatsApp(context: android.content.Context) {
    // The number is read from LicenseConfig on each call and checked again here.
    val number = LicenseConfig.SELLER_WHATSAPP
    if (number.isBlank()) return
    // The prefilled chat text carries the device code, so the seller receives it without the user
    // typing it.
    val message = buildString {
        append("Halo, saya perlu bantuan aktivasi HOTSPOTKU. Kode Perangkat saya: ")
        append(AppState.deviceCode)
    }
    // Only the message is URL-encoded with Uri.encode. The number is inserted into the query
    // string exactly as configured.
    val url = "https://api.whatsapp.com/send?phone=$number&text=${android.net.Uri.encode(message)}"
    // runCatching catches any exception thrown by startActivity, for example when no installed app
    // handles the link, and shows a toast instead of crashing.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)))
    }.onFailure {
        AppState.toast("Tidak ada aplikasi untuk membuka WhatsApp")
    }
}

private fun openSalesPage(context: android.content.Context) {
    // This follows the same pattern as the chat helper: return on a blank URL, otherwise fire an
    // ACTION_VIEW intent and turn a failure into a toast.
    val url = LicenseConfig.salesUrl
    if (url.isBlank()) return
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)))
    }.onFailure {
        AppState.toast("Tidak ada aplikasi untuk membuka halaman")
    }
}

@Composable
private fun LabelValue(label: String, value: String) {
    // The fixed 96dp label width lines values up in one column across all rows of the
    // active-license card.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.width(96.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            value,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun ErrorText(message: String) {
    // Uses the error container colors with the same shape, padding and text style as SuccessText,
    // so the two messages differ only in color.
    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.errorContainer) {
        Text(
            message,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun SuccessText(message: String) {
    // Uses the primary container colors with the same layout as ErrorText.
    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.primaryContainer) {
        Text(
            message,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
