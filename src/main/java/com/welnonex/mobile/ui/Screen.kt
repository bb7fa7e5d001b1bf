/*
 * Defines the app's fixed set of destinations as a sealed class. Each singleton subclass pairs a
 * route string with a display title and a Material icon. Callers identify a destination by its
 * route, show its title and icon, and can match on the sealed type exhaustively. Nothing here
 * holds mutable state, and every value is fixed when the class loads.
 */
package com.welnonex.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Power
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Because the class is sealed, every subclass is declared in this file. A `when` over Screen
 * without an else branch must therefore list all 48 objects, and it fails to compile when a new
 * one is added but not handled. The three properties are plain vals set only through this
 * constructor.
 */
sealed class Screen(val route: String, val title: String, val icon: ImageVector) {
    /**
     * Each entry is a data object, so it is a singleton whose equality is identity. Its toString
     * returns its own name, for example "Dashboard", not its route.
     */
    data object Dashboard  : Screen("dashboard",  "Dashboard",               Icons.Default.Dashboard)
    /**
     * Icons are reused: Link serves Interfaces, Bindings and AddBinding. An icon cannot tell
     * screens apart, and the route is the only value that differs across all 48 entries.
     */
    data object Interfaces : Screen("interfaces", "Interface",               Icons.Default.Link)
    data object Generate   : Screen("generate",   "Generate Voucher",        Icons.Default.Groups)
    data object QuickUser  : Screen("quickuser",  "Quick Print",             Icons.Default.PlaylistAdd)
    data object Users      : Screen("users",      "Hotspot Users",           Icons.Default.People)
    data object Active     : Screen("active",     "Hotspot Active",          Icons.Default.Wifi)
    data object Voucher    : Screen("voucher",    "Voucher",                 Icons.Default.MonetizationOn)
    data object Cookies    : Screen("cookies",    "Cookies",                 Icons.Default.AccountTree)
    data object Hosts      : Screen("hosts",      "Hosts",                   Icons.Default.Router)
    data object Log        : Screen("log",        "Hotspot Log",             Icons.Default.List)
    data object LiveReport : Screen("livereport", "Live Report",             Icons.Default.ShowChart)
    data object ResumeReport : Screen("resumereport", "Resume Report",       Icons.Default.ShowChart)
    data object Accounting : Screen("accounting", "Laporan Keuangan",        Icons.Default.AccountBalance)
    data object Selling    : Screen("selling",    "Laporan Penjualan",       Icons.Default.MonetizationOn)
    /**
     * Route keys do not always follow the object name. CustomerMap uses "pelanggan", NetworkMap is
     * "denah", PingTest is "ping", TrafficMonitor is "traffic", PppSecrets is "ppp" and
     * IsolirTemplate is "isolirtpl", so trace a destination by its route string.
     */
    data object CustomerMap: Screen("pelanggan",  "Lokasi Pelanggan",        Icons.Default.Place)
    data object PingTest   : Screen("ping",       "Ping Test",               Icons.Default.NetworkCheck)
    data object UserLog    : Screen("userlog",    "User Log",                Icons.Default.List)
    data object TrafficMonitor : Screen("traffic","Traffic Monitor",         Icons.Default.ShowChart)
    data object Bindings   : Screen("bindings",   "IP Bindings",             Icons.Default.Link)
    data object Backup     : Screen("backup",     "Backup & Restore",        Icons.Default.CloudUpload)
    data object Settings   : Screen("settings",   "Pengaturan",              Icons.Default.Settings)
    data object Profiles     : Screen("profiles",     "User Profile",          Icons.Default.Layers)
    data object NetworkMap   : Screen("denah",        "Denah ODC/ODP",         Icons.Default.Hub)
    data object Dhcp         : Screen("dhcp",         "DHCP Leases",           Icons.Default.Router)
    data object Tools        : Screen("tools",        "Tools Router",          Icons.Default.Build)
    data object PppServers   : Screen("pppservers",   "PPPoE Servers",         Icons.Default.Router)
    data object PppProfiles  : Screen("pppprofiles",  "PPP Profiles",          Icons.Default.Layers)
    data object PppOffline   : Screen("pppoffline",   "PPPoE Offline",         Icons.Default.CloudOff)
    data object RouterBackup : Screen("routerbackup", "Backup Router",         Icons.Default.CloudUpload)
    /**
     * "ppp" is a prefix of several other routes, such as "pppactive" and "ppptagihan". Matching
     * must compare whole routes, because a startsWith check on "ppp" would catch all of them.
     */
    data object PppSecrets : Screen("ppp",          "PPP Secrets",    Icons.Default.People)
    data object PppActive  : Screen("pppactive",    "PPP Active",     Icons.Default.Wifi)
    /**
     * Add and edit entries such as AddPppSecret and EditPppSecret have routes with no "{...}"
     * placeholder, so as declared they carry no argument naming the record to edit.
     */
    data object AddPppSecret  : Screen("addppp",      "Tambah PPP Secret", Icons.Default.People)
    data object EditPppSecret : Screen("editppp",     "Edit PPP Secret",   Icons.Default.People)
    data object AddUser       : Screen("adduser",     "Tambah User",        Icons.Default.People)
    data object EditUser      : Screen("edituser",    "Edit User",          Icons.Default.People)
    data object Activation    : Screen("activation",  "Lisensi & Aktivasi", Icons.Default.VerifiedUser)
    data object IsolirTemplate : Screen("isolirtpl", "Template Isolir",  Icons.Default.Block)
    data object PanduanIsolir  : Screen("panduanisolir", "Panduan Isolir", Icons.Default.MenuBook)
    data object Scheduler      : Screen("scheduler", "Scheduler", Icons.Default.Schedule)
    data object PppReport      : Screen("pppreport", "PPP Report", Icons.Default.MonetizationOn)
    data object PppIsolir      : Screen("pppisolir", "PPP Isolir", Icons.Default.Build)
    data object Reboot      : Screen("reboot",        "Restart & Shutdown", Icons.Default.Power)
    data object Billing    : Screen("billing",  "Billing Automation",   Icons.Default.Schedule)
    data object AddProfile   : Screen("addprofile", "Tambah Profile",   Icons.Default.Layers)
    data object EditProfile  : Screen("editprofile","Edit Profile",     Icons.Default.Layers)
    data object AddBinding   : Screen("addbinding", "Tambah Binding",   Icons.Default.Link)
    data object KelolaPengguna : Screen("kelolapengguna", "Kelola Pengguna", Icons.Default.Groups)
    /**
     * A new destination needs a route that no other entry uses. A repeated route string would make
     * two objects impossible to tell apart by route.
     */
    data object PppTagihan   : Screen("ppptagihan", "Tagihan PPP",         Icons.Default.ReceiptLong)
}
