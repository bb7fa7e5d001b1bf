/*
 * Shows an interactive map page, read from the app assets, inside a WebView and keeps it in step
 * with Compose state. Markers, routes, picking mode, basemap and focus requests go into the page
 * as evaluateJavascript calls, and those effects send nothing until the page calls back through
 * the `Android` bridge to set `ready`. The page also reports taps, position taps, moves and errors
 * through that bridge. A three-second watchdog, repeated resize passes and a diagnostic poll deal
 * with pages that stay blank or mis-sized, and a failure card offers a reload. A location button
 * reads the last known device position and offers it as a new point through a dialog.
 */
package com.welnonex.mobile.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.location.LocationManager
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Satellite
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.welnonex.mobile.BuildConfig
import com.welnonex.mobile.ui.AppState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Peta interaktif berbasis Leaflet di dalam WebView (halaman leaflet.html dari assets).
 *
 * - pins    : daftar marker (nama + warna + posisi).
 * - picking : true → peta dalam mode memilih titik; koordinat yang dipilih
 *             dikirim ke onPin (dipakai saat menambah/memindah titik).
 * - lines   : garis antar titik, dikirim ke peta lewat addRoute().
 */
@Composable
fun LeafletMap(
    pins: List<MapPin>,
    modifier: Modifier = Modifier,
    picking: Boolean = false,
    centerLat: Double = -2.5,
    centerLon: Double = 118.0,
    zoom: Double = 5.0,
    onPin: (lat: Double, lon: Double) -> Unit = { _, _ -> },
    onMarkerClick: (id: String) -> Unit = {},
    focusPin: MapPin? = null,
    onFocused: () -> Unit = {},
    lines: List<MapRoute> = emptyList(),
) {
    val context = LocalContext.current
    // Set only by the bridge's onReady; every effect that sends markers, routes or modes to the
    // page waits for this flag.
    var ready by remember { mutableStateOf(false) }
    // Set by onPageFinished; the watchdog reads it to tell a page that never loaded from one that
    // loaded but never became ready.
    var pageFinished by remember { mutableStateOf(false) }
    // Assigned inside the AndroidView factory, so it is null during the first composition; each
    // effect that needs it returns early while it is null.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Switches the overlay from the loading text to the failure card with its retry button.
    var failed by remember { mutableStateOf(false) }
    // Last error text shown under the failure card and in the diagnosis dialog; JS errors, console
    // errors, load errors and the watchdog all overwrite it.
    var diag by remember { mutableStateOf("") }
    // Non-null only when reading leaflet.html from assets threw; the watchdog checks it first, so
    // the map is marked failed even if the fallback loadUrl works.
    var assetError by remember { mutableStateOf<String?>(null) }
    // Incremented by "Coba Lagi"; effects keyed on it restart, so the watchdog runs again and
    // markers, routes and modes are sent again after the reload.
    var reloadKey by remember { mutableStateOf(0) }
    // Ukuran area peta dalam px: [lebar, tinggi].
    val boxSizePx = remember { IntArray(2) }
    // Status layar peta: tipe JS + ukuran #map + jumlah kotak peta termuat.
    var mapState by remember { mutableStateOf("") }
    // Opens the copyable diagnosis dialog.
    var showDiag by remember { mutableStateOf(false) }
    // Jenis basemap diingat lewat MapMemory.
    var basemap by remember { mutableStateOf(MapMemory.basemap) }
    // GPS
    var mencariGps by remember { mutableStateOf(false) }
    // GPS error text shown at the bottom centre; cleared each time a new position read starts.
    var pesanGps by remember { mutableStateOf<String?>(null) }
    // Non-null position opens the "Posisi GPS" dialog; each way of closing that dialog sets it
    // back to null.
    var posisiBaru by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val scope = rememberCoroutineScope()

    // Shown in the top label, the loading text, the failure card and as the prefix of the
    // diagnostic status.
    val mapVersion = "Peta v${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})"

    // Nilai terbaru untuk bridge JS (bridge hanya dibuat sekali).
    val latestOnPin by rememberUpdatedState(onPin)
    // The bridge object is remembered once, so without these updated-state holders its methods
    // would keep calling the callbacks and picking value from the first composition.
    val latestOnMarker by rememberUpdatedState(onMarkerClick)
    val latestPicking by rememberUpdatedState(picking)

    // Jembatan JS ↔ Kotlin, dipanggil dari leaflet.html lewat objek `Android`.
    val bridge = remember {
        // Registered under the name `Android` in the factory; each @JavascriptInterface method
        // here can be called by the page script.
        object {
            @JavascriptInterface fun onReady() {
                Log.d("LeafletMap", "bridge onReady() dipanggil ($mapVersion)")
                // Flipping this starts the resize loop, the diagnostic poll and every sync effect
                // below, and clears the failed state.
                ready = true
            }
            @JavascriptInterface fun onPin(lat: Double, lon: Double) {
                Log.d("LeafletMap", "bridge onPin($lat, $lon)")
                // Only forwards the coordinates; whether a tap counts as a pick is left to the
                // page after setPicking.
                latestOnPin(lat, lon)
            }
            @JavascriptInterface fun onMarker(id: String) { latestOnMarker(id) }
            /** User ketuk titik biru posisi sendiri. */
            @JavascriptInterface fun onMyPosition(lat: Double, lon: Double) {
                // A tap on the own-position dot becomes a pick only in picking mode; otherwise the
                // user gets a toast on how to start picking.
                if (latestPicking) latestOnPin(lat, lon)
                else AppState.toast("Ketuk \"Titik Baru\" dulu, lalu ketuk titik biru ini")
            }
            /** User geser peta → simpan posisi & zoom terakhir. */
            @JavascriptInterface fun onMove(lat: Double, lon: Double, zoom: Double) {
                // Stored on each move, so the saved view follows the user's last pan or zoom.
                MapMemory.update(lat, lon, zoom)
            }
            /** Error JS dari halaman peta. */
            @JavascriptInterface fun onJsError(msg: String) {
                Log.e("LeafletMap", "onJsError: $msg")
                // Blank messages are ignored, and an equal message is not written again, which
                // avoids a needless state change when the page repeats an error.
                if (msg.isNotBlank() && diag != msg) diag = msg
            }
        }
    }

    // Jaring pengaman: kalau leaflet.html gagal dibaca dari APK, atau
    // onPageFinished / onReady belum terpanggil setelah 3 detik, tampilkan
    // kartu gagal + tombol "Coba Lagi" — jangan biarkan layar putih polos
    // tanpa petunjuk apa pun.
    LaunchedEffect(reloadKey) {
        // Keyed on reloadKey, so a retry via "Coba Lagi" restarts this three-second check.
        delay(3000)
        // Checked in order: asset read failure, then page never finished, then page finished but
        // not ready. A fully ready map falls through and changes nothing.
        when {
            assetError != null -> {
                failed = true
                // The `!!` holds because the branch condition just checked assetError for null.
                diag = assetError!!
            }
            !pageFinished -> {
                failed = true
                diag = "Halaman peta tidak kunjung selesai dimuat (onPageFinished tidak dipanggil dalam 3 dtk)." +
                    " Kemungkinan: \"Android System WebView\" di HP belum terpasang/terblokir, atau akses berkas asset ditolak ROM."
            }
            // For this case `failed` is set at once, and `diag` is filled in later by the async JS
            // callback.
            !ready -> {
                failed = true
                // Minta keterangan dari sisi JS (diagString() di leaflet.html, kalau ada).
                webView?.evaluateJavascript(
                    "typeof diagString === 'function' ? diagString() : 'halaman dimuat tapi peta belum siap'"
                ) { raw ->
                    val msg = raw?.trim()?.removeSurrounding("\"")
                    // evaluateJavascript hands back a JSON value, so a string comes quoted and
                    // undefined comes as the text null; both cases are stripped or rejected before
                    // the fallback message is used.
                    diag = if (!msg.isNullOrBlank() && msg != "null") msg
                    else "Halaman peta terbuka, tapi peta gagal diinisialisasi (onReady tidak dipanggil — mungkin error JavaScript)."
                }
            }
        }
    }

    // Reset status gagal kalau peta akhirnya siap (misal setelah tombol Coba Lagi berhasil).
    LaunchedEffect(ready) { if (ready) failed = false }

    // Setelah onReady, ulangi 30 kali tiap 700 ms: samakan ukuran #map dengan
    // area composable lalu invalidate peta, karena layout bisa masih berubah
    // sesaat setelah peta dimuat.
    LaunchedEffect(ready) {
        if (!ready) return@LaunchedEffect
        // Runs 30 times at 700 ms, about 21 seconds, and stops early if `ready` changes, because
        // the effect is cancelled and restarted.
        repeat(30) {
            delay(700)
            // The centre and zoom passed here are used only if the page has no map object yet.
            pastikanUkuranPeta(webView, boxSizePx, centerLat, centerLon, zoom)
        }
    }

    // Polling diagnosa sisi JS: baca tipe L, ukuran #map, tile termuat, viewport.
    LaunchedEffect(ready) {
        if (!ready) return@LaunchedEffect
        // The WebView is captured once; if it is still null when `ready` turns true, no polling
        // happens at all.
        val wv = webView ?: return@LaunchedEffect
        // Runs 40 times at 2 seconds, about 80 seconds of status updates after the map becomes
        // ready.
        repeat(40) {
            delay(2000)
            // Builds one line such as "L=object; map=ada; #map=400x600; vp=400x700; tile=12" from
            // the page, without changing anything in it.
            val js = "(function(){var m=document.getElementById('map');" +
                "return 'L='+typeof L+'; map='+(typeof map!=='undefined'&&map?'ada':'belum')+" +
                "'; #map='+(m?m.clientWidth:'?')+'x'+(m?m.clientHeight:'?')+" +
                "'; vp='+window.innerWidth+'x'+window.innerHeight+" +
                "'; tile='+document.querySelectorAll('.leaflet-tile-loaded').length;})()"
            wv.evaluateJavascript(js) { raw ->
                val msg = raw?.trim()?.removeSurrounding("\"")
                // Prefixed with the version so the bottom-left label and the copied diagnosis show
                // which build produced the reading.
                if (!msg.isNullOrBlank()) mapState = "$mapVersion | $msg"
            }
        }
    }

    // Baca posisi sekarang sekali, lalu tawarkan sebagai titik baru lewat dialog.
    val bacaPosisiSekarang: () -> Unit = {
        if (!mencariGps) {
            // This flag blocks a second read while one is running, and it also swaps the location
            // button icon for a spinner.
            mencariGps = true
            pesanGps = null
            scope.launch {
                val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Prefers the GPS provider and falls back to the network provider; with neither
                // enabled the user is told to turn on location and nothing is read.
                val provider = when {
                    lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                    lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                    else -> null
                }
                if (provider == null) {
                    pesanGps = "GPS/Lokasi HP belum diaktifkan. Buka Pengaturan HP › Lokasi, lalu aktifkan GPS."
                    mencariGps = false
                    return@launch
                }
                // Only the cached last fix is read, with no fresh location request; any exception
                // from the call becomes null and takes the "no position yet" path.
                val last = runCatching { lm.getLastKnownLocation(provider) }.getOrNull()
                // Cleared before the result is checked, so the spinner stops on both success and
                // an empty result.
                mencariGps = false
                if (last != null) {
                    val lat = last.latitude
                    val lon = last.longitude
                    // Arahkan peta ke posisi user agar lokasi langsung tampak.
                    webView?.evaluateJavascript("focusMarker($lat,$lon,17);", null)
                    // Setting this opens the confirmation dialog; the point is added only if the
                    // user presses "Pakai".
                    posisiBaru = lat to lon
                } else {
                    pesanGps = "Posisi terakhir belum ada. Tunggu 1-2 detik lalu coba lagi, atau aktifkan lokasi akurat."
                }
            }
        }
    }

    // Launcher izin lokasi.
    val mintaIzinLokasi = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { hasil ->
        val boleh = hasil[android.Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            hasil[android.Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Fine or coarse location is enough to go on.
        if (boleh) {
            bacaPosisiSekarang()
        } else {
            // An empty result map, as when the request is interrupted, gets a different message
            // from an explicit denial.
            pesanGps = if (hasil.isEmpty()) "Izin lokasi belum diberikan."
            else "Izin lokasi ditolak. Nyalakan lewat Pengaturan HP › Aplikasi › HOTSPOTKU › Izin › Lokasi."
        }
    }

    // Entry point for the location button: it reads the position at once when permission is
    // already held, and otherwise asks first and reads on grant.
    val mintaLokasi: () -> Unit = {
        if (LokasiSaya.izinDiberikan(context)) bacaPosisiSekarang()
        else mintaIzinLokasi.launch(LokasiSaya.izinDiminta)
    }

    // The measured size goes into a plain remembered array rather than state, so layout changes
    // never trigger recomposition; the resize helper and the WebView layout listener read the same
    // array.
    Box(modifier.onGloballyPositioned { coords ->
        boxSizePx[0] = coords.size.width
        boxSizePx[1] = coords.size.height
        // A zero-sized pass would only make the helper skip the height fix, so it is not sent.
        if (coords.size.width > 0 && coords.size.height > 0) {
            pastikanUkuranPeta(webView, boxSizePx, centerLat, centerLon, zoom)
        }
    }) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            // Leaving the map screen frees the WebView and its JS bridge.
            onRelease = { it.removeJavascriptInterface("Android"); it.destroy() },
            factory = { ctx ->
                WebView(ctx).apply {
                    setBackgroundColor(android.graphics.Color.WHITE)
                    settings.apply {
                        // The map page runs entirely on JavaScript and needs DOM storage, so both
                        // are required for the bridge and map to start.
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        allowFileAccess = true
                        @Suppress("DEPRECATION") allowFileAccessFromFileURLs = true
                        @Suppress("DEPRECATION") allowUniversalAccessFromFileURLs = true
                    }
                    // Error konsol JS dicatat sebagai detail diagnosa.
                    webChromeClient = object : WebChromeClient() {
                        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                            if (consoleMessage != null &&
                                consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                            ) {
                                // Only ERROR-level console messages are kept, each replacing the
                                // previous one; they fill the detail text but do not mark the map
                                // failed by themselves.
                                diag = consoleMessage.message()
                            }
                            return super.onConsoleMessage(consoleMessage)
                        }
                    }
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            pageFinished = true
                            // Runs a resize as soon as the page exists; this is also where the map
                            // is first created if the page has not done so itself.
                            pastikanUkuranPeta(view, boxSizePx, centerLat, centerLon, zoom)
                        }

                        override fun onReceivedError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            error: WebResourceError?,
                        ) {
                            super.onReceivedError(view, request, error)
                            // Errors for sub-resources such as map tiles are ignored; only a
                            // failed main page marks the map as failed.
                            if (request?.isForMainFrame == true) {
                                failed = true
                                diag = "Gagal memuat halaman peta: ${error?.description}"
                            }
                        }
                    }
                    // Must be added before the page loads so the script can find `Android` when it
                    // first runs.
                    addJavascriptInterface(bridge, "Android")
                    // Writing this state variable lets the remembered effects and callbacks reach
                    // the WebView created here.
                    webView = this
                    // Pemicu cepat: segera setelah WebView dapat tinggi nyata,
                    // paksa ukuran ulang — tidak perlu menunggu pengulangan 700 ms.
                    var lastH = 0
                    // The listener fires on every layout pass, but the check below sends a resize
                    // only when the height becomes a new non-zero value.
                    viewTreeObserver.addOnGlobalLayoutListener {
                        val h = this.height
                        if (h > 0 && h != lastH) {
                            lastH = h
                            // Only fills in the height when the Compose measurement has not
                            // arrived yet; a real Compose value is never overwritten.
                            if (boxSizePx[1] <= 0) boxSizePx[1] = h // cadangan kalau onGloballyPositioned belum sempat.
                            pastikanUkuranPeta(this, boxSizePx, centerLat, centerLon, zoom)
                        }
                    }
                    try {
                        // Reads the whole page into memory so it can be loaded with an asset base
                        // URL.
                        val html = ctx.assets.open("leaflet.html")
                            .bufferedReader().use { it.readText() }
                        loadDataWithBaseURL(
                            "file:///android_asset/", html, "text/html", "UTF-8", null,
                        )
                    } catch (e: Exception) {
                        // Baca asset gagal — fallback ke loadUrl, tapi catat sebagai
                        // error yang bisa dibaca user di layar, bukan cuma di log.
                        Log.e("LeafletMap", "gagal baca leaflet.html dari assets", e)
                        assetError = "Berkas peta (leaflet.html) tidak bisa dibaca dari APK: ${e.message}"
                        // Tries the asset URL directly after the read failed; the watchdog still
                        // reports failure because assetError is set.
                        loadUrl("file:///android_asset/leaflet.html")
                    }
                }
            },
        )

        // Label versi peta di atas tengah.
        Box(Modifier.align(Alignment.TopCenter).padding(top = 4.dp, start = 4.dp, end = 4.dp)) {
            Text(
                text = mapVersion,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.9f),
                        MaterialTheme.shapes.small,
                    )
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }

        // The failure card takes priority over the loading text; once `ready` turns true the
        // failure flag is cleared and neither overlay shows.
        if (failed) {
            Column(
                Modifier.align(Alignment.Center)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "Peta tidak bisa dimuat. Coba:",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    "1. Periksa koneksi internet HP (gambar peta diunduh dari server peta).\n" +
                        "2. Update \"Android System WebView\" lewat Play Store.\n" +
                        "3. Ketuk \"Coba Lagi\" di bawah.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Shown only when some stage left a message; the watchdog's "not ready" case fills
                // it asynchronously, so it may appear a moment later.
                if (diag.isNotBlank()) {
                    Text(
                        "Detail: $diag",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Every status flag is reset before reloading, so the same page has to finish
                // loading and call onReady again; the reloadKey bump restarts the watchdog and
                // re-sends all map data once ready.
                Button(onClick = {
                    failed = false; diag = ""; assetError = null
                    pageFinished = false; ready = false
                    reloadKey++; webView?.reload()
                }) { Text("Coba Lagi") }
                Text(
                    mapVersion,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else if (!ready) {
            // Shown only while no failure is flagged and the page has not called onReady yet.
            Text(
                "Memuat peta… ($mapVersion)",
                modifier = Modifier.align(Alignment.Center),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // Status diagnosa terakhir di pojok kiri bawah.
        Text(
            text = if (mapState.isBlank()) mapVersion else mapState,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .background(
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.85f),
                    MaterialTheme.shapes.extraSmall,
                )
                .padding(4.dp),
        )

        // ===== Pilihan basemap: Peta (standar), Satelit, Hibrid. =====
        Row(
            Modifier.align(Alignment.TopEnd).padding(top = 30.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Each chip only changes the local `basemap` value; the effect keyed on it saves it
            // and sends it to the page.
            BasemapChip("Peta", basemap == "standar", Icons.Default.Map) { basemap = "standar" }
            BasemapChip("Satelit", basemap == "satelit", Icons.Default.Satellite) { basemap = "satelit" }
            BasemapChip("Hibrid", basemap == "hibrid", Icons.Default.Satellite) { basemap = "hibrid" }
        }

        // ===== GPS + diagnosa di pojok kanan bawah. =====
        Column(
            Modifier.align(Alignment.BottomEnd).padding(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // 1) Lacak posisi sekarang. Kalau izin lokasi belum ada, minta dulu;
            //    kalau sudah, langsung baca posisi.
            FloatingActionButton(
                onClick = { mintaLokasi() },
                containerColor = if (picking) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surfaceVariant,
            ) {
                // The spinner shows while a position read is in progress; repeated taps do nothing
                // until it finishes.
                if (mencariGps) CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else Icon(Icons.Default.MyLocation, "Lokasi saya")
            }
            // 2) Buka dialog diagnosa.
            FloatingActionButton(
                onClick = { showDiag = true },
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ) { }
        }

        // Pesan status GPS (error).
        pesanGps?.let { msg ->
            Text(
                text = msg,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.align(Alignment.BottomCenter)
                    .padding(bottom = 6.dp)
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.95f),
                        MaterialTheme.shapes.extraSmall,
                    )
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }

    // Dialog "GPS membaca koordinat" + tombol pakai sebagai titik
    posisiBaru?.let { (lat, lon) ->
        AlertDialog(
            onDismissRequest = { posisiBaru = null },
            title = { Text("Posisi GPS") },
            text = {
                Text("GPS membaca posisi \"%.5f, %.5f\". Pakai sebagai titik baru?".format(lat, lon))
            },
            confirmButton = {
                Button(onClick = {
                    posisiBaru = null
                    onPin(lat, lon)
                    AppState.toast("Titik memakai posisi GPS")
                }) { Text("Pakai") }
            },
            dismissButton = {
                Button(onClick = { posisiBaru = null }) { Text("Tutup") }
            },
        )
    }

    // Dialog diagnosa (ringkasan teks, bisa disalin).
    if (showDiag) {
        // Rebuilt on each recomposition while the dialog is open, so it shows the latest poll
        // result, measured size and flags; the same text is copied.
        val teks = (if (mapState.isBlank()) mapVersion else mapState) +
            "\n\nUkuran area peta (Compose): ${boxSizePx[0]}x${boxSizePx[1]} px" +
            "\nDetail: " + (if (diag.isBlank()) "—" else diag) +
            "\nHalaman selesai dimuat: $pageFinished" +
            "\nPeta siap (onReady): $ready"
        AlertDialog(
            onDismissRequest = { showDiag = false },
            title = { Text("Diagnosis Peta") },
            text = {
                Text(teks, style = MaterialTheme.typography.bodySmall)
            },
            confirmButton = {
                Button(onClick = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("Diag Peta HOTSPOTKU", teks))
                    AppState.toast("Diagnosa disalin — tempel ke obrolan")
                }) { Text("Salin ke Clipboard") }
            },
            dismissButton = {
                Button(onClick = { showDiag = false }) { Text("Tutup") }
            },
        )
    }

    // ===== Kirim daftar marker ke peta =====
    LaunchedEffect(ready, pins, reloadKey) {
        // Keyed on pins as well, so each new list replaces every marker on the map once the page
        // is ready.
        val wv = webView ?: return@LaunchedEffect
        if (!ready) return@LaunchedEffect
        val sb = StringBuilder()
        // Clearing first makes the map show exactly the current list; an empty list just removes
        // all markers.
        sb.append("clearMarkers();")
        // Text fields go through jsString because they are put inside single-quoted JS literals.
        // For example id a1, name Pos, colour red, lat 1.5, lon 2.25 give
        // addMarker('a1','Pos','red',1.5,2.25);
        pins.forEach { p ->
            sb.append("addMarker('")
                .append(jsString(p.id)).append("','")
                .append(jsString(p.name)).append("','")
                .append(jsString(p.color)).append("',")
                .append(p.lat).append(",")
                .append(p.lon).append(");")
        }
        // All markers are sent in one script, so the page receives the whole batch in a single
        // call.
        wv.evaluateJavascript(sb.toString(), null)
    }

    // ===== Kirim daftar garis antar titik ke peta =====
    LaunchedEffect(ready, lines, reloadKey) {
        val wv = webView ?: return@LaunchedEffect
        if (!ready) return@LaunchedEffect
        val sb = StringBuilder()
        // Same replace-all pattern as the markers: clear first, then add each route.
        sb.append("clearRoutes();")
        lines.forEach { l ->
            sb.append("addRoute('")
                .append(jsString(l.id)).append("','")
                .append(jsString(l.label)).append("',")
                .append(l.lat1).append(",")
                .append(l.lon1).append(",")
                .append(l.lat2).append(",")
                .append(l.lon2).append(",'")
                .append(jsString(l.color)).append("','")
                .append(jsString(l.jenis)).append("');")
        }
        // Sent as one script, one addRoute call per route.
        wv.evaluateJavascript(sb.toString(), null)
    }

    // ===== Sinkron mode picking dan jenis basemap (diulang setelah muat ulang) =====
    LaunchedEffect(ready, picking, reloadKey) {
        val wv = webView ?: return@LaunchedEffect
        // Sent again after each reload, because a reloaded page starts without the previous mode.
        if (ready) wv.evaluateJavascript("setPicking(${if (picking) "true" else "false"});", null)
    }
    LaunchedEffect(ready, basemap, reloadKey) {
        val wv = webView ?: return@LaunchedEffect
        // Saved before the ready check, so a choice made while the page is loading is still saved
        // and is sent once `ready` turns true.
        MapMemory.basemap = basemap
        if (ready) wv.evaluateJavascript("setBasemap('$basemap');", null)
    }

    // ===== Fokus ke marker tertentu (dipanggil otomatis lewat focusPin) =====
    LaunchedEffect(ready, focusPin, reloadKey) {
        // A null WebView or a null focusPin leaves the request pending; the effect runs again when
        // ready, focusPin or reloadKey changes.
        val wv = webView ?: return@LaunchedEffect
        // Keyed on ready too, so a pin asked for before the map was ready is focused once it is.
        if (ready && focusPin != null) {
            // Uses a fixed zoom of 17, the same zoom the GPS read uses.
            wv.evaluateJavascript("focusMarker(${focusPin.lat}, ${focusPin.lon}, 17);", null)
            // Called right after the script is queued, not after the page has moved, so the caller
            // can clear focusPin; clearing it reruns this effect, which then does nothing.
            onFocused()
        }
    }
}

/**
 * Samakan tinggi #map dengan tinggi area composable ([sizePx] dalam pixel,
 * dikonversi ke CSS pixel), buat peta kalau belum ada, lalu invalidate ukurannya.
 */
internal fun pastikanUkuranPeta(
    wv: WebView?,
    sizePx: IntArray,
    lat: Double, lon: Double, zoom: Double,
) {
    // Called from layout callbacks, page-finished and the resize loop, some of which can run
    // before the WebView exists.
    if (wv == null) return
    // Falls back to a density of 1 if the reported density is not positive, so the division below
    // never uses zero or a negative value.
    val dens = wv.context.resources.displayMetrics.density.takeIf { it > 0f } ?: 1f
    // Converts device pixels to CSS pixels, for example 1200 px at density 2.75 gives 436 after
    // truncation; an unknown height gives 0 and the height fix is skipped.
    val hCss = if (sizePx[1] > 0) (sizePx[1] / dens).toInt() else 0
    // Dibungkus IIFE + try/catch supaya error JS tidak menghentikan pemanggil.
    val js = buildString {
        // The script only sets the height when #map is nearly collapsed, under 8 CSS px, so a page
        // that already laid out the element is not resized.
        append("(function(){try{")
        append("var el=document.getElementById('map');")
        // Samakan tinggi dengan ukuran nyata komponen & pastikan map ada.
        if (hCss > 0) append("if(el&&el.clientHeight<8)el.style.height='${hCss}px';")
        // Each page function is checked with typeof before it is called, so the script works
        // before those functions are defined and never creates a second map.
        append("if(typeof initMap==='function'){")
        append("if(typeof map==='undefined'||!map)initMap($lat,$lon,$zoom);}")
        // Calls the page's own resize helper when it has one, before the map's own invalidate.
        append("if(typeof pastikanUkuran==='function')pastikanUkuran();")
        // Invalidate peta agar tile dihitung ulang untuk ukuran baru.
        append("if(typeof map!=='undefined'&&map&&el)map.invalidateSize();")
        // An exception in the page is swallowed here, so a failed resize leaves no console error
        // and does not stop later calls.
        append("}catch(e){}})();")
    }
    // No result callback is passed; the helper queues the script and returns at once.
    wv.evaluateJavascript(js, null)
}

/** Amankan teks untuk disisipkan di dalam string JS berkutip tunggal. */
private fun jsString(s: String): String =
    s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ").replace("\r", " ")

/**
 * Renders one basemap choice as a filter chip; the caller decides which chip is selected and what
 * a click changes.
 */
@Composable
private fun BasemapChip(label: String, terpilih: Boolean, icon: ImageVector, onClick: () -> Unit) {
    // The icon has no content description, so the text label is what accessibility services read.
    FilterChip(
        selected = terpilih,
        onClick = onClick,
        label = { Text(label, style = MaterialTheme.typography.labelSmall) },
        leadingIcon = { Icon(icon, null, modifier = Modifier.size(16.dp)) },
    )
}
