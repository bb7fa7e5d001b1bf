/*
 * Builds the app's main shell: a top bar whose menu button opens a custom animated drawer, a
 * snackbar fed from AppState.message, the admin PIN dialog, and a router that shows the screen for
 * AppState.current. AppState is the shared source for the current screen, role, pending message,
 * PIN request, router session and billing summary; this file reads it and changes it only through
 * its methods and by clearing the message. Drawer visibility and each group's open/closed state
 * live in MainScaffold and are passed down to the drawer content. Drawer navigation goes through
 * pindahKe, which closes the drawer and then resets AppState to the chosen screen. Both the drawer
 * and ScreenRouter check the role through Akses, so a hidden entry and a blocked route follow the
 * same rules.
 */
package com.welnonex.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnonex.mobile.ui.theme.HeroGradient
import com.welnonex.mobile.util.Akses

/** Dialog konfirmasi PIN admin, tampil selama ada permintaan PIN di AppState. */
@Composable
private fun DialogPinAdmin() {
    // Renders nothing while no PIN request is pending, so the dialog appears only while AppState
    // holds a request and disappears once it is cleared.
    val req = AppState.pinRequest ?: return
    // These remembered values come after the early return, so they are composed only while a
    // request is showing, and a later request starts with an empty field and no error.
    var pin by remember { mutableStateOf("") }
    var salah by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { AppState.tutupPinAdmin() },
        confirmButton = {
            TextButton(enabled = pin.length >= 4, onClick = {
                if (!AppState.jawabPinAdmin(pin)) salah = true
            }) { Text("Konfirmasi") }
        },
        dismissButton = { TextButton(onClick = { AppState.tutupPinAdmin() }) { Text("Batal") } },
        title = { Text("Pin admin diperlukan") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shows the reason given by the caller of mintaPinAdmin, for example "Keluar dari
                // aplikasi?" from the drawer's exit item.
                Text(req.alasan, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Input is reduced to digits and cut to eight characters, so typing "12a34567890"
                // keeps "12345678". Any edit also clears the error flag, so the red message
                // disappears once the user starts correcting.
                OutlinedTextField(
                    value = pin, onValueChange = { pin = it.filter(Char::isDigit).take(8); salah = false },
                    label = { Text("PIN Admin") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    isError = salah, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                if (salah) Text("PIN admin salah", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}

/**
 * Defines the fixed order of the drawer groups. Each title is also the key in the expanded map, so
 * two groups with the same title would open and close together. Dashboard and Settings are not
 * part of any group; IsiMenu adds them separately. Every listed screen is still filtered per role
 * before it is shown.
 */
private val menuSections = listOf(
    MenuSection(
        "Hotspot", Icons.Default.Router,
        listOf(
            Screen.Users, Screen.Generate, Screen.QuickUser, Screen.Voucher, Screen.Profiles, Screen.Active,
            Screen.Hosts, Screen.Bindings, Screen.Cookies, Screen.Dhcp,
        ),
    ),
    MenuSection(
        "PPP", Icons.Default.Router,
        listOf(
            Screen.PppSecrets, Screen.AddPppSecret, Screen.PppProfiles, Screen.PppActive, Screen.PppOffline,
            Screen.PppServers, Screen.PppIsolir, Screen.PppTagihan, Screen.PppReport, Screen.Billing,
            Screen.IsolirTemplate, Screen.PanduanIsolir,
        ),
    ),
    MenuSection("Peta", Icons.Default.Place, listOf(Screen.CustomerMap, Screen.NetworkMap)),
    MenuSection("Log", Icons.Default.Menu, listOf(Screen.Log, Screen.UserLog)),
    MenuSection(
        "System", Icons.Default.Menu,
        listOf(
            Screen.Scheduler, Screen.Interfaces, Screen.Reboot, Screen.TrafficMonitor, Screen.PingTest,
            Screen.Backup, Screen.RouterBackup,
        ),
    ),
    MenuSection("Laporan", Icons.Default.Menu, listOf(Screen.LiveReport, Screen.ResumeReport, Screen.Selling, Screen.Accounting)),
)

/**
 * Stacks three layers in one Box: the Scaffold with the current screen, a dimming scrim, and the
 * drawer panel. Later children draw on top, so the scrim covers the screen and the drawer covers
 * the scrim.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScaffold() {
    val snackbarHostState = remember { SnackbarHostState() }
    // Kept here rather than in IsiMenu because the drawer content leaves composition when the
    // drawer is hidden. That way a group the user opened or closed keeps its state the next time
    // the drawer opens.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    var menuTerbuka by remember { mutableStateOf(false) }

    /** Pindah ke [screen]: tutup drawer lalu resetTo. */
    fun pindahKe(screen: Screen) {
        // The drawer is closed before navigating, so the new screen appears with the menu already
        // sliding away.
        menuTerbuka = false
        AppState.resetTo(screen)
    }

    // Active only while the drawer is open, so the back button closes the drawer first. When the
    // drawer is closed, back presses are left to other handlers.
    BackHandler(enabled = menuTerbuka) { menuTerbuka = false }

    val message = AppState.message
    // Runs again whenever AppState.message changes. showSnackbar suspends until the snackbar is
    // dismissed, and the message is then set to null so that the same text can be shown again
    // later. If a new message arrives first, this effect is cancelled before the null is written,
    // and the new effect shows the newer message.
    LaunchedEffect(message) {
        val pesan = AppState.message
        if (pesan != null) {
            snackbarHostState.showSnackbar(pesan)
            AppState.message = null
        }
    }

    // AlertDialog opens in its own window, so this call does not take up space in the layout
    // below.
    DialogPinAdmin()

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("HOTSPOTKU", fontWeight = FontWeight.Bold) },
                    navigationIcon = {
                        IconButton(onClick = { menuTerbuka = true }) { Icon(Icons.Default.Menu, "Menu") }
                    },
                    actions = {},
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                        navigationIconContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                        actionIconContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = MaterialTheme.colorScheme.background,
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) { ScreenRouter() }
        }

        // Latar gelap di belakang drawer; ketuk untuk menutup.
        AnimatedVisibility(
            visible = menuTerbuka,
            enter = fadeIn(tween(160)),
            exit = fadeOut(tween(180)),
        ) {
            // Passing a remembered interaction source with no indication means a tap on the scrim
            // closes the drawer without a ripple across the screen.
            val interaksi = remember { MutableInteractionSource() }
            Box(
                Modifier.fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable(interactionSource = interaksi, indication = null) { menuTerbuka = false }
            )
        }

        // The offset lambda receives the panel's full width and returns its negative, so the 320dp
        // panel starts 320dp off the left edge and slides fully into view.
        AnimatedVisibility(
            visible = menuTerbuka,
            modifier = Modifier.align(Alignment.CenterStart),
            enter = slideInHorizontally(tween(220)) { lebar -> -lebar } + fadeIn(tween(220)),
            exit = slideOutHorizontally(tween(200)) { lebar -> -lebar } + fadeOut(tween(200)),
        ) {
            Surface(
                modifier = Modifier.fillMaxHeight().width(320.dp),
                color = MaterialTheme.colorScheme.surfaceContainerLowest,
                shadowElevation = 8.dp,
            ) {
                // Both callbacks close the drawer; onPindah also changes the screen through
                // pindahKe.
                IsiMenu(expanded, onClose = { menuTerbuka = false }, onPindah = { pindahKe(it) })
            }
        }
    }
}

/** Isi drawer: header, Dashboard, grup menu per fitur, Pengaturan bila role boleh membukanya, dan Keluar. */
@Composable
private fun IsiMenu(expanded: MutableMap<String, Boolean>, onClose: () -> Unit, onPindah: (Screen) -> Unit) {
    // Items appear in this order: header, Dashboard, the role-filtered groups, Settings if the
    // role may open it, and the exit item last.
    LazyColumn(modifier = Modifier.fillMaxWidth()) {
        item { DrawerHeader(onClose) }
        item {
            DrawerMenuItem(Icons.Default.Home, "Dashboard", AppState.current is Screen.Dashboard, { onPindah(Screen.Dashboard) })
        }
        items(menuSections) { section -> MenuSectionItem(section, expanded, onPindah) }
        // Settings is checked with bolehBuka, the same rule ScreenRouter applies, while group
        // entries use tampilkanDiDrawer.
        if (Akses.bolehBuka(AppState.roleSekarang, Screen.Settings.route)) {
            item {
                DrawerMenuItem(Icons.Default.Settings, "Pengaturan", AppState.current is Screen.Settings, { onPindah(Screen.Settings) })
            }
        }
        // Keluar is open to every role, so a Kasir can hand the phone back; for a Kasir it asks
        // for the admin PIN first ("keluar_aplikasi" in Akses.AKSI_SENSITIF).
        item {
            DrawerMenuItem(Icons.AutoMirrored.Filled.Logout, "Keluar", false, {
                // The drawer is closed before the PIN request is made, so it stays closed whether
                // or not the exit goes ahead.
                onClose()
                AppState.mintaPinAdmin("Keluar dari aplikasi?") { AppState.keluar() }
            }, danger = true)
        }
    }
}

/** Satu grup drawer: baris judul yang bisa dibuka/tutup, lalu layar yang boleh dibuka role ini. */
@Composable
private fun MenuSectionItem(section: MenuSection, expanded: MutableMap<String, Boolean>, onPindah: (Screen) -> Unit) {
    // Only screens this role may see in the drawer are kept. A group with none left is not drawn
    // at all, header included.
    val layar = section.items.filter { Akses.tampilkanDiDrawer(AppState.roleSekarang, it.route) }
    if (layar.isEmpty()) return
    // A group holding the open screen starts expanded until it is toggled.
    val terbuka = expanded[section.title] ?: (AppState.current in layar)
    Column {
        // The toggle stores the negation of the state currently shown. So the first tap on a group
        // that opened automatically because it holds the current screen writes false and closes
        // it.
        DrawerMenuItem(section.icon, section.title, false, { expanded[section.title] = !terbuka },
            trailing = { Icon(if (terbuka) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null) })
        if (terbuka) {
            layar.forEach { screen ->
                val belum = AppState.tagihanRingkasan?.belumBayar ?: 0
                DrawerMenuItem(screen.icon, screen.title, AppState.current == screen, { onPindah(screen) }, indented = true,
                    trailing = if (screen == Screen.PppTagihan && belum > 0) { { LencanaBelumBayar(belum) } } else null)
            }
        }
    }
}

@Composable
private fun DrawerHeader(onClose: () -> Unit) {
    // The header reads the selected router session directly from AppState. The router card below
    // is drawn only when a session is selected.
    val session = AppState.selected
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(Brush.linearGradient(HeroGradient))
            .padding(horizontal = 20.dp, vertical = 22.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // A translucent white rounded box behind the router icon keeps it visible on the
                // gradient background.
                Box(Modifier.size(44.dp).background(Color.White.copy(alpha = 0.18f), RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Router, null, Modifier.size(24.dp), tint = Color.White)
                }
                Spacer(Modifier.width(14.dp))
                Column {
                    Text("HOTSPOTKU", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = Color.White)
                    Text("Kontrol router dari HP", style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.8f))
                }
            }
            // The close button only hides the drawer; it does not change the current screen.
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Tutup menu", tint = Color.White) }
        }
        // Info router aktif bila ada sesi terpilih
        if (session != null) {
            Spacer(Modifier.height(16.dp))
            Box(Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.14f), RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 10.dp)) {
                Column {
                    Text(session.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = Color.White)
                    Text("${session.effectiveHost}:${session.effectivePort}", style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.85f))
                }
            }
        }
    }
}

/** Lencana merah kecil berisi jumlah pelanggan belum lunas (dipakai sbg badge menu). */
@Composable
private fun LencanaBelumBayar(jumlah: Int) {
    // Padding around the number lets the rounded background grow with the digit count, so "3" and
    // "120" both fit inside the badge.
    Box(
        Modifier
            .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(9.dp))
            .padding(horizontal = 7.dp, vertical = 2.dp),
    ) {
        Text(jumlah.toString(), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onErrorContainer)
    }
}

/**
 * Item menu drawer: chip ikon + label, latar tegas bila aktif.
 * `trailing` opsional tampil di ujung kanan (mis. lencana jumlah belum bayar).
 */
@Composable
private fun DrawerMenuItem(icon: ImageVector, label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, indented: Boolean = false, danger: Boolean = false, trailing: (@Composable () -> Unit)? = null) {
    // Color choices follow a fixed priority in each when: danger wins over selected, and selected
    // wins over the default. The exit item therefore stays red even if it were marked selected.
    // Indented child entries get a 16dp start inset and 13sp text, while top-level rows get 4dp
    // and 14sp. The trailing content goes into the drawer item's badge slot.
    val shape = RoundedCornerShape(10.dp)
    NavigationDrawerItem(
        selected = selected,
        onClick = onClick,
        icon = {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .background(when { danger -> MaterialTheme.colorScheme.error.copy(alpha = 0.12f); selected -> MaterialTheme.colorScheme.secondary; else -> Color.Transparent }, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon tint follows the same danger, then selected, then default order as its
                // chip background, so the icon stays readable on the chip.
                Icon(icon, null, modifier = Modifier.size(18.dp), tint = when { danger -> MaterialTheme.colorScheme.error; selected -> MaterialTheme.colorScheme.onSecondary; else -> MaterialTheme.colorScheme.onSurfaceVariant })
            }
        },
        label = { Text(label, style = if (indented) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleSmall, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, fontSize = if (indented) 13.sp else 14.sp, color = when { danger -> MaterialTheme.colorScheme.error; selected -> MaterialTheme.colorScheme.onSecondaryContainer; else -> MaterialTheme.colorScheme.onSurface }) },
        badge = trailing,
        shape = shape,
        colors = NavigationDrawerItemDefaults.colors(
            unselectedContainerColor = Color.Transparent,
            selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
        ),
        modifier = modifier.padding(start = if (indented) 16.dp else 4.dp, end = 4.dp, top = 2.dp, bottom = 2.dp),
    )
}

// ===== Layar berdasar rute =====
// Rute di luar izin role diarahkan ke ScreenTidakPunyaAkses.
@Composable
private fun ScreenRouter() {
    // Checks the role before choosing a screen. A route the current role may not open shows the
    // access-denied page instead, even if AppState.current was set from outside the drawer.
    val s = AppState.current
    if (!Akses.bolehBuka(AppState.roleSekarang, s.route)) { ScreenTidakPunyaAkses(); return }
    when (s) {
        is Screen.Dashboard -> DashboardScreen()
        is Screen.Users -> HotspotUsersScreen()
        is Screen.AddUser -> AddUserScreen()
        is Screen.EditUser -> EditUserScreen()
        is Screen.Generate -> GenerateUsersScreen()
        is Screen.Voucher -> VoucherScreen()
        is Screen.Profiles -> UserProfilesScreen()
        is Screen.AddProfile -> AddProfileScreen()
        is Screen.EditProfile -> EditProfileScreen()
        is Screen.Active -> HotspotActiveScreen()
        is Screen.Hosts -> HostsScreen()
        is Screen.Bindings -> IpBindingsScreen()
        is Screen.AddBinding -> AddBindingScreen()
        is Screen.Cookies -> CookiesScreen()
        is Screen.Log -> HotspotLogScreen()
        is Screen.PppSecrets -> PppSecretsScreen()
        is Screen.AddPppSecret -> AddPppSecretScreen()
        is Screen.EditPppSecret -> EditPppSecretScreen()
        is Screen.PppProfiles -> PppProfilesScreen()
        is Screen.PppActive -> PppActiveScreen()
        is Screen.PppOffline -> PppOfflineScreen()
        is Screen.PppServers -> PppServersScreen()
        is Screen.PppIsolir -> PppIsolirScreen()
        is Screen.PppReport -> PppReportScreen()
        is Screen.PppTagihan -> PppTagihanScreen()
        is Screen.Billing -> BillingAutomationScreen()
        is Screen.IsolirTemplate -> IsolirTemplateScreen()
        is Screen.PanduanIsolir -> PanduanIsolirScreen()
        is Screen.CustomerMap -> CustomerMapScreen()
        is Screen.NetworkMap -> NetworkMapScreen()
        is Screen.Interfaces -> InterfacesScreen()
        is Screen.Reboot -> RebootScreen()
        is Screen.Scheduler -> SchedulerScreen()
        is Screen.Backup -> SettingsScreen()
        is Screen.RouterBackup -> RouterBackupScreen()
        is Screen.Accounting -> AccountingScreen()
        is Screen.Selling -> SellingReportScreen()
        is Screen.Dhcp -> DhcpLeasesScreen()
        is Screen.QuickUser -> QuickUserScreen()
        is Screen.LiveReport -> LiveReportScreen()
        is Screen.ResumeReport -> ResumeReportScreen()
        is Screen.UserLog -> UserLogScreen()
        is Screen.Tools -> ToolsScreen()
        is Screen.TrafficMonitor -> TrafficMonitorScreen()
        is Screen.PingTest -> PingTestScreen()
        is Screen.Settings -> SettingsScreen()
        is Screen.Activation -> ActivationScreen()
        is Screen.KelolaPengguna -> KelolaPenggunaScreen()
    }
}

/** Halaman tolak-akses saat rute di luar izin role. */
@Composable
private fun ScreenTidakPunyaAkses() {
    // Centers a lock icon, an explanation and a single button; the page offers no other way back.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Default.Lock, null, Modifier.size(44.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
            Text("Tidak punya akses", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("Menu ini hanya untuk admin. Minta admin menekan akses ini, atau masuk sebagai admin lalu buka lagi.",
                style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(16.dp))
            // Returns the user by resetting AppState to Dashboard, the same call that drawer
            // navigation uses.
            Button(onClick = { AppState.resetTo(Screen.Dashboard) }) { Text("Kembali ke Dashboard") }
        }
    }
}
