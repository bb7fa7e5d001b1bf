/*
 * Hosts the whole app in one activity. onCreate installs the crash guard, starts WorkManager and
 * AppState, schedules the update worker and then sets AppRoot as the content. AppRoot shows a
 * spinner until AppState is ready, then chooses activation, login, session picking or the main
 * scaffold from AppState flags. While the main menu is shown it also runs the notification
 * permission request, pending-screen opening, and the offline and bill polling loops. Notification
 * intents reach bacaIntent and become a crash report, a screen request or an APK install.
 */
package com.welnonex.mobile

import android.content.Intent
import androidx.work.Configuration
import androidx.work.WorkManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.ui.ActivationScreen
import com.welnonex.mobile.ui.AppState
import com.welnonex.mobile.ui.LoginScreen
import com.welnonex.mobile.ui.MainScaffold
import com.welnonex.mobile.ui.Screen
import com.welnonex.mobile.ui.SessionsScreen
import com.welnonex.mobile.ui.theme.HotspotkuTheme
import com.welnonex.mobile.data.UpdateRepository
import com.welnonex.mobile.util.CrashGuard
import com.welnonex.mobile.util.OfflineMonitor
import com.welnonex.mobile.util.TagihanMonitor
import com.welnonex.mobile.util.TagihanNotifier
import com.welnonex.mobile.util.UpdateNotifier
import com.welnonex.mobile.work.UpdateWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Registers itself as AppState.hostActivity so the back handler can finish it; onDestroy clears
 * that reference only while it still points at this instance, so a newer activity's registration
 * survives.
 */
class MainActivity : ComponentActivity() {
    // Laporan crash yang ditampilkan AppRoot; dari extra CrashGuard atau file crash terakhir.
    private var crash by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashGuard.install(this)
        // No manifest merger here, so WorkManager's own startup provider is not declared: start it here.
        if (!WorkManager.isInitialized()) WorkManager.initialize(applicationContext, Configuration.Builder().build())
        // AppState is initialised before setContent, since AppRoot reads AppState.ready and the
        // login flags on its first composition.
        AppState.init(applicationContext)
        // The periodic update check; KEEP leaves a schedule already made alone.
        UpdateWorker.enqueuePeriodic(applicationContext)
        AppState.hostActivity = this
        crash = CrashGuard.lastCrash(this)
        // Extras are read once per new intent, not again when the activity is recreated.
        if (savedInstanceState == null) bacaIntent(intent)
        // crash is passed in as a value; the callback sets it back to null, which recomposes
        // AppRoot without the dialog.
        setContent { HotspotkuTheme { AppRoot(crash) { crash = null } } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        bacaIntent(intent)
    }

    private fun bacaIntent(intent: Intent) {
        intent.getStringExtra(CrashGuard.EXTRA_CRASH)?.let { crash = it }
        // This only asks for the screen; AppRoot pushes AppState.pendingOpen once the app is
        // ready, logged in and has a selected session.
        if (intent.getBooleanExtra(TagihanNotifier.EXTRA_OPEN_PPP_TAGIHAN, false)) AppState.requestOpen(Screen.PppTagihan)
        if (intent.getBooleanExtra(UpdateNotifier.EXTRA_PASANG_UPDATE, false)) {
            // If apkTersedia returns null, the install extra is silently ignored.
            UpdateRepository.apkTersedia(this)?.let { UpdateRepository.pasangApk(this, it) }
        }
    }

    override fun onResume() { super.onResume(); AppState.appInForeground = true }
    /**
     * The foreground flag is cleared before super.onPause, so it already reads false while the
     * pause is in progress.
     */
    override fun onPause() { AppState.appInForeground = false; super.onPause() }
    override fun onDestroy() {
        if (AppState.hostActivity === this) AppState.hostActivity = null
        super.onDestroy()
    }
}

// Akar UI: ganti antara aktivasi / login / pemilihan sesi / konten utama.
@Composable
fun AppRoot(crash: String?, onCrashShown: () -> Unit) {
    // This early return means none of the effects or the back handler below exist until ready
    // turns true and AppRoot recomposes.
    if (!AppState.ready) {
        Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // inMain keys the permission effect and both polling loops, so leaving the main menu cancels
    // them and entering it starts them again.
    val inMain = AppState.loggedIn && AppState.selected != null
    var exitArmed by remember { mutableStateOf(false) }
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Izin notifikasi (Android 13+) — minta saat masuk ke menu utama
    val notifPermission = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { /* hasil diabaikan */ }
    LaunchedEffect(inMain) {
        if (inMain && android.os.Build.VERSION.SDK_INT >= 33) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Buka layar tertunda (pendingOpen) setelah masuk + sesi aktif
    LaunchedEffect(AppState.ready, AppState.loggedIn, AppState.selected?.id, AppState.pendingOpen) {
        val target = AppState.pendingOpen
        if (target != null && AppState.ready && AppState.loggedIn && AppState.selected != null) {
            // The screen is consumed before it is pushed, so when this effect reruns on the
            // pendingOpen key it finds nothing and does not push the same screen twice.
            AppState.consumePendingOpen()
            AppState.push(target)
        }
    }
    // Cek router offline (interval 60 dtk) selama di menu utama
    LaunchedEffect(inMain) {
        if (!inMain) return@LaunchedEffect
        // The first check waits 10 s, while bill polling waits 15 s, so the two jobs do not start
        // together.
        delay(10_000L)
        while (true) {
            // A failed check is swallowed here, so one error waits the normal 60 s and then
            // retries instead of ending the loop.
            runCatching {
                withContext(Dispatchers.IO) { OfflineMonitor.check(ctx) }
            }
            delay(60_000L)
        }
    }
    // Pantau tagihan (interval 10 mnt) → simpan ringkasan ke AppState
    LaunchedEffect(inMain) {
        if (!inMain) return@LaunchedEffect
        delay(15_000L)
        while (true) {
            runCatching { withContext(Dispatchers.IO) { TagihanMonitor.hitung(ctx) } }
                .getOrNull()?.ringkasan?.let { AppState.tagihanRingkasan = it }
            // 600_000 ms is 10 minutes between bill checks.
            delay(600_000L)
        }
    }

    // Navigasi kembali (tombol back HP)
    BackHandler(enabled = inMain) {
        // The cases are tried in order. With a stack of 3 screens, back pops one. With a single
        // non-dashboard screen, it resets to Dashboard. On Dashboard, the first press arms exit
        // and a second press within 2 s finishes the activity.
        when {
            // layar yang lebih dalam: kembali satu langkah
            AppState.stack.size > 1 -> AppState.pop()
            // tidak di dashboard: kembali ke dashboard
            AppState.current != Screen.Dashboard -> AppState.resetTo(Screen.Dashboard)
            // di dashboard: tekan 2 kali untuk keluar aplikasi
            exitArmed -> AppState.hostActivity?.finish()
            else -> {
                exitArmed = true
                AppState.toast("Tekan sekali lagi untuk keluar")
            }
        }
    }
    // Disarms exit 2000 ms after arming, so a later press only arms it again.
    LaunchedEffect(exitArmed) {
        if (exitArmed) { delay(2000); exitArmed = false }
    }

    when {
        // Activation takes precedence over login, and login over session choice; the main scaffold
        // appears only when all three are satisfied.
        !AppState.licenseActive -> ActivationScreen()
        !AppState.loggedIn      -> LoginScreen()
        AppState.selected == null -> SessionsScreen()
        else                    -> MainScaffold()
    }

    // The dialog is composed after the screen content, so it is shown over whichever screen is
    // active.
    if (crash != null) {
        CrashReportDialog(crash) {
            // If appContext is null, the stored crash is not cleared, but the dialog still closes
            // through onCrashShown.
            AppState.appContext?.let { CrashGuard.clear(it) }
            onCrashShown()
        }
    }
}

// Dialog laporan crash; bisa dibagikan.
@Composable
private fun CrashReportDialog(text: String, onDismiss: () -> Unit) {
    // The share action does nothing when appContext is null, and runCatching keeps a failed
    // chooser launch from throwing out of the click.
    val ctx = AppState.appContext
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "Laporan crash HOTSPOTKU")
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                // ctx is the application context, so the chooser needs a task of its own.
                runCatching { ctx?.startActivity(Intent.createChooser(send, "Bagikan laporan crash").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }) { Text("Bagikan") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Tutup") } },
        title = { Text("Laporan crash") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "Ini penyebabnya. Bagikan ke admin HOTSPOTKU supaya bisa diperbaiki:",
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(8.dp))
                // Only the first 2500 characters are displayed; the share intent still sends the
                // whole text.
                Text(text.take(2500),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.labelSmall)
            }
        },
        shape = MaterialTheme.shapes.large,
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow
    )
}
