/*
 * Three Compose screens that show sales reports for the selected router session: a live list, a
 * per-day monthly summary and a per-transaction user log. Each screen keeps loading, error and
 * data in remembered state. Each fills that state through a coroutine from rememberCoroutineScope
 * that calls WelnonexRepository. A LaunchedEffect keyed on the session id starts the loading.
 * AsyncScreen's retry lambda sets loading true and clears the error before calling load again. The
 * live and resume screens merge router records with this app's own AppState.sales entries for one
 * month: live sorts them by the timestamp from recordStamp, and resume sums them per day.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSaleRecord
import com.welnonex.mobile.ui.common.AsyncScreen
import com.welnonex.mobile.ui.common.KeyValue
import com.welnonex.mobile.ui.common.SectionHeader
import com.welnonex.mobile.util.RosDate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Month key in "yyyy-MM" form with Locale.US, so the digits stay ASCII on any device locale; it is
 * compared against the month field of local sales records.
 */
private fun currentMonth(): String = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())

/** Stamp waktu (epoch ms) dari record welnonex sebagai kunci urut. */
private fun recordStamp(date: String, time: String): Long {
    // Fallbacks for any part that fails to parse; a date in neither layout keeps all three and
    // sorts before properly dated records.
    var year = 1970
    var month = 1
    var day = 1
    // Slash dates are read as month abbreviation/day/year; every other date is read as
    // year-month-day split on dashes.
    if (date.contains('/')) {
        val parts = date.split("/")
        if (parts.size == 3) {
            day = parts[1].trim().toIntOrNull() ?: 1
            // An abbreviation not found in MONTH_ABBR gives -1 + 1 = 0, and the later (0 -
            // 1).coerceIn(0, 11) turns that into January.
            month = RosDate.MONTH_ABBR.indexOfFirst { it.equals(parts[0].trim(), true) } + 1
            year = parts[2].trim().toIntOrNull() ?: 1970
        }
    } else {
        val parts = date.split("-")
        // Using >= 3 means extra dash-separated parts after the day are ignored.
        if (parts.size >= 3) {
            year = parts[0].trim().toIntOrNull() ?: 1970
            month = parts[1].trim().toIntOrNull() ?: 1
            day = parts[2].trim().toIntOrNull() ?: 1
        }
    }
    // Missing or non-numeric time parts become 0, so "08:15" yields 08:15:00.
    val timeParts = time.split(":")
    val h = timeParts.getOrNull(0)?.trim()?.toIntOrNull() ?: 0
    val min = timeParts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
    val sec = timeParts.getOrNull(2)?.trim()?.toIntOrNull() ?: 0
    // clear() zeroes every field, milliseconds included, so equal date and time strings always
    // give equal stamps. Time is read in the device's default zone. The day is clamped to 1..31,
    // and a lenient Calendar rolls day 31 of a 30-day month into the next month's first day.
    val cal = Calendar.getInstance().apply {
        clear()
        set(year, (month - 1).coerceIn(0, 11), day.coerceIn(1, 31), h, min, sec)
    }
    return cal.timeInMillis
}

/** Tampilan satu baris live report — digabung (router + baris mobile) dan diurut waktunya. */
private data class ReportRow(
    val key: String,
    val title: String,
    val sub: String,
    val amount: Int,
    val stamp: Long,
    val isLocal: Boolean
)

/** Live report — voucher terjual dari script laporannya router + transaksi voucher lokal. Auto-refresh 15 dtk. */
@Composable
fun LiveReportScreen() {
    /**
     * With no selected session the screen renders nothing.
     */
    val session = AppState.selected ?: return
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var records by remember { mutableStateOf<List<RouterSaleRecord>>(emptyList()) }

    // The load in flight; a newer load cancels it, so a slow response cannot land after the newer
    // one and overwrite it.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    /** loading only ever goes false here; callers set it true. */
    fun load() {
        loadJob?.cancel()
        loadJob = scope.launch {
            // CancellationException is rethrown ahead of the general catch, so a load cancelled by
            // a newer one is not shown as an error.
            try {
                records = WelnonexRepository.liveReport(session)
                error = null
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                error = e.message ?: "Gagal memuat live report"
            } finally {
                loading = false
            }
        }
    }

    /**
     * Keyed on session.id, so switching session cancels this loop and starts over. The first load
     * runs at once, then one runs every 15 000 ms until the composable leaves. Periodic loads
     * don't set loading true.
     */
    LaunchedEffect(session.id) {
        load()
        while (isActive) {
            delay(15_000)
            load()
        }
    }

    /**
     * Recomputed on every recomposition, so the local filter moves to the new month once the clock
     * crosses into it.
     */
    val thisMonth = currentMonth()
    val localRecords = AppState.sales.filter { it.month == thisMonth }
    // Newest dulu di atas — campur baris router + mobile.
    val rows = remember(records, AppState.sales.toList()) {
        // The remember keys include a toList copy of AppState.sales, so any change in its contents
        // gives an unequal key and rebuilds the rows.
        val list = mutableListOf<ReportRow>()
        // Router records are reversed before the final sort, and sortedByDescending is stable, so
        // router rows with equal stamps keep that reversed order. A blank id falls back to a key
        // built from user, date and time.
        records.asReversed().forEach { s ->
            list += ReportRow(
                key = s.id.ifBlank { "s-${s.user}-${s.date}-${s.time}" },
                title = s.user.ifBlank { "(voucher)" },
                sub = "${s.date} ${s.time}  •  ${s.validity.ifBlank { "-" }}",
                amount = s.priceInt,
                stamp = recordStamp(s.date, s.time),
                isLocal = false
            )
        }
        // Local sales get an "lp-" key prefix and a "qty x profile" title, e.g. qty 3 gives "3 x "
        // followed by the profile.
        localRecords.forEach { r ->
            list += ReportRow(
                key = "lp-${r.id}",
                title = "${r.qty} x ${r.profile}",
                sub = "${r.date} ${r.time}" + if (r.note.isNotBlank()) "  •  ${r.note}" else "",
                amount = r.amount,
                stamp = recordStamp(r.date, r.time),
                isLocal = true
            )
        }
        list.sortedByDescending { it.stamp }
    }
    /**
     * The router total sums every returned record, while the local total covers only this month's
     * local records.
     */
    val routerTotal = records.sumOf { it.priceInt }
    val localTotal = localRecords.sumOf { it.amount }

    /**
     * The retry path sets loading true itself, because load only ever clears it.
     */
    AsyncScreen(loading, error, {
        loading = true
        error = null
        load()
    }) {
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Kartu ringkasan: total router + total lokal bulan ini.
            item { LiveReportItem(localRecords, routerTotal, localTotal, session, records) }
            // The message appears only when both the router records and this month's local records
            // are empty.
            if (rows.isEmpty()) {
                item {
                    Text(
                        "No vouchers sold this month",
                        color = MutedText,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(12.dp)
                    )
                }
            } else {
                item {
                    mikhColumns("No.", "Users", "Price")
                }
                // Row number is the 1-based position in the sorted list from indexOf, e.g. the
                // third row shows "3".
                items(rows, key = { it.key }) { row ->
                    val no = (rows.indexOf(row) + 1).toString()
                    LiveRow(no, row.title, row.sub, "${row.amount} ${session.currency}")
                }
            }
            item {
                Text(
                    "auto refresh 15s",
                    color = AccentCyan,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp)
                )
            }
        }
    }
}

/** Resume report — ringkasan bulanan voucher terjual dari script laporannya router (grouped by day), digabung transaksi lokal. */
@Composable
fun ResumeReportScreen() {
    val session = AppState.selected ?: return
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts at the current month and is changed through ResumeReportItemActions.
    var month by remember { mutableStateOf(currentMonth()) }
    // Per-day triples of (day text, voucher count, amount) for the chosen month, as returned by
    // the repository.
    var routerRows by remember { mutableStateOf<List<Triple<String, Int, Int>>>(emptyList()) }

    // Unlike the live report, no Job is kept; each call launches its own coroutine.
    fun load() {
        scope.launch {
            try {
                routerRows = WelnonexRepository.resumeReport(session, month)
                error = null
            } catch (e: Exception) {
                error = e.message ?: "Gagal memuat resume report"
            } finally {
                loading = false
            }
        }
    }

    // Loads once per session; there is no periodic refresh here.
    LaunchedEffect(session.id) { load() }

    // Gabungkan rekap router bulan terpilih (per hari) dengan transaksi lokal bulan yang sama.
    val localRecords = AppState.sales.filter { it.month == month }
    // localRecords reads month directly, so it follows month edits at once, while routerRows
    // change only after a reload.
    val rows = remember(routerRows, AppState.sales.toList(), month) {
        // Maps day of month to a running (count, amount) pair, so router and local entries for the
        // same day add together.
        val byDay = HashMap<Int, Pair<Int, Int>>()
        // Router day text is trimmed and parsed; a non-numeric day is skipped.
        routerRows.forEach { (day, qty, amount) ->
            val d = day.trim().toIntOrNull() ?: return@forEach
            val cur = byDay[d] ?: Pair(0, 0)
            byDay[d] = Pair(cur.first + qty, cur.second + amount)
        }
        // A local record's day comes from the last two characters of its date, e.g. a date ending
        // "07" gives 7; if that fails to parse the record is skipped.
        localRecords.forEach { r ->
            val d = r.date.takeLast(2).toIntOrNull() ?: return@forEach
            val cur = byDay[d] ?: Pair(0, 0)
            byDay[d] = Pair(cur.first + r.qty, cur.second + r.amount)
        }
        // Days are sorted ascending and zero-padded. For example, router day " 3" with 2 vouchers
        // and 10000, plus a local day-03 sale of 1 voucher and 5000, gives ("03", 3, 15000).
        byDay.entries.sortedBy { it.key }.map { (d, v) -> Triple("%02d".format(Locale.US, d), v.first, v.second) }
    }
    // Totals come from the merged rows, so they include local sales.
    val totalQty = rows.sumOf { it.second }
    val totalAmount = rows.sumOf { it.third }

    AsyncScreen(loading, error, {
        loading = true
        error = null
        load()
    }) {
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            item { ResumeReportCard(totalQty, totalAmount, session, localRecords, month, routerRows) }
            // Changing the month field only edits the month; the button reloads the router rows.
            item {
                ResumeReportItemActions(month, { month = it }) {
                    loading = true
                    error = null
                    load()
                }
            }
            item {
                AccentPanel(AccentCyan) { KeyValue("Total Recap", "$totalQty voucher / $totalAmount ${session.currency}") }
            }
            item { mikhColumns("date", "voucher", "total") }
            item { HorizontalDivider(color = MutedText) }
            // Day strings come from distinct map keys, so they are unique as lazy-list keys.
            items(rows, key = { it.first }) { (day, qty, amount) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                    Text(day, color = TextColor, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    Text("$qty", color = TextColor, fontSize = 12.sp, modifier = Modifier.weight(0.7f))
                    Text("$amount ${session.currency}", color = AccentGreen, fontSize = 12.sp, modifier = Modifier.weight(1f))
                }
            }
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
}

/** User log — voucher sold per transaction, read from the router's sales report scripts. */
@Composable
fun UserLogScreen() {
    val session = AppState.selected ?: return
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var records by remember { mutableStateOf<List<RouterSaleRecord>>(emptyList()) }

    fun load() {
        scope.launch {
            try {
                records = WelnonexRepository.salesScripts(session)
                error = null
            } catch (e: Exception) {
                error = e.message ?: "Gagal memuat user log"
            } finally {
                loading = false
            }
        }
    }

    // Loads once per session; a new load comes only from retry.
    LaunchedEffect(session.id) { load() }

    AsyncScreen(loading, error, {
        loading = true
        error = null
        load()
    }) {
        // Sums every returned record, whatever its month.
        val total = records.sumOf { it.priceInt }
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                AccentPanel(AccentPurple) {
                    SectionHeader("User Log")
                    Text(
                        "Sold voucher for each transaction, read from the report scripts saved in the Scheduler.",
                        color = MutedText,
                        fontSize = 12.sp
                    )
                    KeyValue("Total", "$total ${session.currency}")
                }
            }
            if (records.isEmpty()) {
                item {
                    Text(
                        "No sold vouchers found. The log is stored by sales reports from the app/welnonex.",
                        color = MutedText,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(12.dp)
                    )
                }
            } else {
                // Reversed so the last record in the repository list shows first; each row is
                // keyed by its record id.
                items(records.asReversed(), key = { it.id }) { r ->
                    val subParts = buildList {
                        add(r.date + " " + r.time)
                    }
                    UserLogRow(
                        r.user.ifBlank { "(voucher)" },
                        subParts.joinToString("  •  "),
                        "${r.priceInt} ${session.currency}"
                    )
                }
            }
            item {
                Text(
                    "Log is available for periods sold by this app; text scripts are displayed as price 0.",
                    color = AccentCyan,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp)
                )
            }
        }
    }
}

/** Judul kolom tabel laporan. */
@Composable
private fun mikhColumns(vararg titles: String) {
    // Every title gets weight 1f, so the columns share the width equally.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
        titles.forEach { Text(it, color = MutedText, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)) }
    }
}

/** Satu baris live report: nomor, user + keterangan, harga. */
@Composable
private fun LiveRow(no: String, title: String, sub: String, amount: String) {
    // Number, user block and price take equal thirds of the width, matching mikhColumns with three
    // titles.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 3.dp)) {
        Text(no, color = TextColor, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Column(Modifier.weight(1f)) {
            Text(title, color = TextColor, fontSize = 12.sp)
            Text(sub, color = MutedText, fontSize = 11.sp)
        }
        Text(amount, color = AccentGreen, fontSize = 12.sp, modifier = Modifier.weight(1f))
    }
}

/** Baris dua sisi: judul + keterangan di kiri, nilai di kanan. */
@Composable
private fun UserLogRow(title: String, sub: String, amount: String) {
    // The text column takes all width left over after the amount, which keeps its natural width on
    // the right.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 3.dp)) {
        Column(Modifier.weight(1f)) {
            Text(title, color = TextColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(sub, color = MutedText, fontSize = 11.sp)
        }
        Text(amount, color = AccentGreen, fontSize = 13.sp)
    }
}
