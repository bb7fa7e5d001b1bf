/*
 * Renders a fixed in-app guide to customer isolation as a scrolling list of cards. The content
 * lives in the file-level panduan list of Bagian sections, each holding an icon, an intro line and
 * numbered Langkah steps. PanduanIsolirScreen draws one card per section and passes each step to
 * LangkahItem, which shows only the optional parts that step actually has. Nothing is loaded or
 * stored. The only text not written inline is the on-up script, which comes from
 * IsolirTemplateBuilder when the list is built.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welnonex.mobile.ui.common.ModernCard
import com.welnonex.mobile.ui.common.MonoText
import com.welnonex.mobile.ui.common.SectionHeader
import com.welnonex.mobile.ui.theme.WarningAmber
import com.welnonex.mobile.util.IsolirTemplateBuilder

/** Panduan isolir: cara kerja, pemasangan di router, isolir manual, billing otomatis, FAQ. */
@Composable
fun PanduanIsolirScreen() {
    // Sections sit 10 dp apart inside 12 dp of content padding. The list is lazy, so cards below
    // the fold are composed only when scrolled into view.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Items get no key, so each section is identified by its position in panduan. Reordering
        // the list would move per-item remembered state, such as a code block's scroll position,
        // to another card.
        items(panduan) { b ->
            ModernCard {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    SectionHeader(b.judul, b.ikon)
                    Text(b.pengantar, style = MaterialTheme.typography.bodySmall)
                    // Numbering comes from the step's index and restarts at 1 in every section.
                    // For example, the four router steps show as 1. to 4.
                    b.langkah.forEachIndexed { i, l -> LangkahItem(i + 1, l) }
                }
            }
        }
    }
}

/**
 * Every optional part is skipped when empty or null, so a step with only judul and ringkas renders
 * as just two lines.
 */
@Composable
private fun LangkahItem(nomor: Int, l: Langkah) {
    Column(Modifier.fillMaxWidth()) {
        // Number and title share one bold line, e.g. "2. Halaman isolir".
        Text("$nomor. ${l.judul}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        Text(l.ringkas, style = MaterialTheme.typography.bodySmall)
        // An empty detail list adds nothing. Each entry gets its own bullet line in the muted
        // onSurfaceVariant colour.
        l.detail.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // The warning is prefixed with "Perhatian:" and coloured WarningAmber so it stands apart
        // from the details.
        l.perhatian?.let { Text("Perhatian: $it", style = MaterialTheme.typography.bodySmall, color = WarningAmber) }
        // kodeJudul is read only inside this branch, so a title without code is never drawn. Code
        // without a title is shown bare.
        l.kode?.let { kode ->
            l.kodeJudul?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Modifier order matters here. Background and fillMaxWidth apply to the visible box,
            // horizontalScroll lets long commands such as the NAT rule be dragged sideways, and
            // padding sits inside the scrolled content.
            MonoText(
                kode,
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)
                    .horizontalScroll(rememberScrollState()).padding(8.dp),
            )
        }
    }
}

/**
 * Initialised once with the file's top-level values, so IsolirTemplateBuilder.onUpScript() runs at
 * that moment and the guide keeps that script text for the life of the process. Each Bagian
 * becomes one card, and its langkah list, in order, becomes the numbered steps.
 */
private val panduan = listOf(
    Bagian(
        "Cara kerja isolir", Icons.Default.Info,
        "Pelanggan yang menunggak dipindah ke profile isolir. Saat tersambung, IP-nya masuk address-list Isolir dan halaman web http-nya dialihkan ke halaman pembayaran.",
        listOf(
            Langkah(
                "Tanda di komentar PPP secret", "Aplikasi dan script router membaca tanda ini:",
                listOf(
                    "[Due:N] — tanggal jatuh tempo tiap bulan",
                    "[Price:N] — harga bulanan; kosong = harga [Price:N] di komentar profile",
                    "[Paid:yyyy-MM] — bulan terakhir yang lunas",
                    "ISOLIR [OldProfile:..] [OldLocal:..] [OldRemote:..] — sedang diisolir, dengan profile dan alamat lamanya",
                ),
            ),
            Langkah(
                "Status tagihan", "Lunas bila [Paid] sama dengan bulan ini. Lewat tanggal jatuh tempo masuk masa tenggang; lewat masa tenggang menjadi Terlambat.",
                perhatian = "Tanpa [Due:N] pelanggan tidak pernah dianggap terlambat.",
            ),
        ),
    ),
    Bagian(
        "Pasang di router", Icons.Default.Build,
        "Menu Template Isolir → Pasang. Juga dipasang sekali per router saat isolir pertama dari aplikasi.",
        listOf(
            Langkah(
                "Profile isolir", "Profile \"profile-isolir\" (atau yang namanya memuat \"isolir\") dibuat bila belum ada, lalu diberi script on-up dan on-down yang menambah dan menghapus IP pelanggan di address-list Isolir.",
                kode = IsolirTemplateBuilder.onUpScript(), kodeJudul = "on-up",
            ),
            Langkah("Halaman isolir", "Halaman dari Template Isolir (bank, rekening, nama, nomor WA, info) ditulis ke webproxy/error.html."),
            Langkah("Web proxy", "Web proxy dinyalakan (port 8080 bila belum diatur) dan aturan proxy access \"Deny All Isolir\" ditambahkan, sehingga yang tampil hanya halaman isolir."),
            Langkah(
                "NAT redirect", "Lalu lintas port 80 dari address-list Isolir diarahkan ke web proxy.",
                kode = "/ip firewall nat add chain=dstnat protocol=tcp dst-port=80 src-address-list=Isolir action=redirect to-ports=8080",
                perhatian = "Hanya situs http (port 80) yang dialihkan ke halaman isolir.",
            ),
        ),
    ),
    Bagian(
        "Isolir dan buka manual", Icons.Default.Block,
        "Dari Tagihan PPP, PPP Secrets, atau PPP Isolir.",
        listOf(
            Langkah("Isolir", "Profile diganti ke profile isolir, profile dan alamat lama disimpan di komentar, alamat IP dikosongkan, sesi aktif diputus, dan IP-nya dimasukkan ke address-list Isolir."),
            Langkah("Tandai lunas", "Menulis [Paid:bulan ini], mencatat pembayaran PPP di router dan di Laporan Keuangan, lalu membuka isolir bila pelanggan sedang diisolir."),
            Langkah("Buka isolir", "Profile dan alamat lama dipulihkan, tanda ISOLIR dihapus, lalu sesi diputus supaya pelanggan login ulang."),
        ),
    ),
    Bagian(
        "Billing otomatis", Icons.Default.Schedule,
        "Menu Billing Automation memasang script \"Auto-Isolir-Billing\" dan scheduler yang menjalankannya tiap hari pukul 00:05.",
        listOf(
            Langkah(
                "Aturan", "Secret dengan [Due:N] yang belum punya [Paid:bulan ini] dan belum ISOLIR diisolir bila tanggal hari ini ≥ N + masa tenggang (0–30 hari).",
                perhatian = "Bila router tidak punya profile isolir, script tidak mengisolir siapa pun dan hanya menulis log error.",
            ),
            Langkah("Hasil", "Setiap pelanggan yang diisolir dicatat di log router sebagai \"Automated Isolir\"."),
        ),
    ),
    Bagian(
        "FAQ", Icons.Default.Help,
        "Pertanyaan yang sering muncul.",
        listOf(
            Langkah("Sudah bayar tapi masih terisolir?", "Tekan Bayar → Tandai lunas, atau Buka, di Tagihan PPP."),
            Langkah("Halaman isolir tidak muncul?", "Buka Template Isolir: profile, proxy, deny, NAT dan HTML harus siap; pasang ulang bila ada yang belum."),
            Langkah("Notifikasi tagihan?", "Aplikasi memeriksa tagihan di latar belakang dan mengirim ringkasan pagi hari (06:00–11:59) paling banyak sekali sehari. Ketuk notifikasinya untuk membuka Tagihan PPP."),
        ),
    ),
)

/**
 * Private, so it is usable only within this file.
 */
private data class Bagian(
    val judul: String,
    val ikon: ImageVector,
    val pengantar: String,
    val langkah: List<Langkah>
) {
}

/**
 * One guide step; only judul and ringkas are required, other fields default to empty or null.
 */
private data class Langkah(
    val judul: String,
    val ringkas: String,
    val detail: List<String> = emptyList(),
    /** Catatan peringatan untuk langkah ini, opsional. */
    val perhatian: String? = null,
    /** Potongan kode yang menyertai langkah, opsional. */
    val kode: String? = null,
    /** Judul untuk [kode], opsional. */
    val kodeJudul: String? = null,
)
