/*
 * Builds the financial report screen. On every recomposition it turns the sales, PPP payment and
 * expense lists held by AppState into journal entries for the chosen period. Each report (income
 * statement, cash flow, cash book, trial balance) is derived from those same entries plus one
 * opening cash figure, so their totals agree. A tab switches between the income view and the cash
 * book, a dialog records a new expense through AppState, and shareCsv packs the same reports into
 * CSV text sent through a share chooser.
 */
package com.welnonex.mobile.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welnonex.mobile.data.ExpenseRecord
import com.welnonex.mobile.ui.common.DropdownField
import com.welnonex.mobile.ui.common.FormField
import com.welnonex.mobile.ui.common.KeyValue
import com.welnonex.mobile.ui.common.ModernCard
import com.welnonex.mobile.ui.common.SectionHeader
import com.welnonex.mobile.ui.theme.dangerRed
import com.welnonex.mobile.ui.theme.successGreen
import com.welnonex.mobile.util.AccountBalance
import com.welnonex.mobile.util.Accounting
import com.welnonex.mobile.util.Accounts
import com.welnonex.mobile.util.CashBookRow
import com.welnonex.mobile.util.CashFlow
import com.welnonex.mobile.util.Formatters
import com.welnonex.mobile.util.IncomeStatement
import com.welnonex.mobile.util.PeriodFilter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Laporan keuangan dari penjualan, pembayaran PPP dan pengeluaran di HP: Laba Rugi dan Buku Kas. */
@Composable
fun AccountingScreen() {
    // The context is needed only to start the CSV share intent.
    val ctx = LocalContext.current
    // When no router session is selected, amounts fall back to the "Rp" prefix.
    val currency = AppState.selected?.currency ?: "Rp"
    // The filter starts on today's period with dayOnly turned off, so the first view covers the
    // whole current month rather than a single day.
    val filter = remember { mutableStateOf(PeriodFilter.today().copy(dayOnly = false)) }
    // Tab 0 shows the income statement and expense list; any other value shows the cash book.
    val tab = remember { mutableStateOf(0) }
    val addingExpense = remember { mutableStateOf(false) }
    // Sales, expenses and PPP payments are the lists AppState loaded at start and keeps current.

    val f = filter.value
    val month = f.monthYear
    // A null day means the whole month; the same month and day pair feeds both the journal and the
    // expense filter further down.
    val day = if (f.dayOnly) f.day else null
    // Entries are rebuilt from the full lists on every recomposition, so a change in AppState or
    // the filter shows up without any caching step.
    val entries = Accounting.journal(AppState.sales, AppState.expenses, month, day, AppState.pppPayments)
    // The opening cash is computed separately and then shared by cashFlow and cashBook, so both
    // start from the same balance.
    val opening = Accounting.openingCash(AppState.sales, AppState.expenses, month, day, AppState.pppPayments)
    val income = Accounting.incomeStatement(entries)
    val cashFlow = Accounting.cashFlow(entries, opening)
    val cashBook = Accounting.cashBook(entries, opening)
    val trial = Accounting.trialBalance(entries)

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { PeriodFilterItem(filter) }
        item { AccountingTabItem(tab) }
        // A new summary holder is made on each pass, and its Content is called inside with so it
        // runs with the holder as receiver.
        item { with(AccountingSummaryItem(income, filter, currency)) { Content() } }
        item { AccountingActions(income, cashFlow, cashBook, trial, ctx, addingExpense, filter) }
        if (tab.value == 0) {
            item {
                ModernCard {
                    Column(Modifier.padding(12.dp)) {
                        SectionHeader("Pendapatan")
                        // An empty revenue list still shows a placeholder row with a zero amount,
                        // so the section never looks blank.
                        if (income.revenue.isEmpty()) KeyValue("Belum ada pendapatan", money(currency, 0))
                        income.revenue.forEach { KeyValue(it.name, money(currency, it.normalBalance)) }
                        SectionHeader("Beban")
                        if (income.expenses.isEmpty()) KeyValue("Belum ada beban", money(currency, 0))
                        income.expenses.forEach { KeyValue(it.name, money(currency, it.normalBalance)) }
                        KeyValue("Laba bersih", money(currency, income.netIncome))
                    }
                }
            }
            item { AccountingPppItem(AppState.pppPayments, month, filter) }
            // The trial balance table is added only when there is at least one account balance.
            if (trial.isNotEmpty()) item { ReportTableItem(trial, currency) }
            // Expenses are filtered with the same month and day test as the journal, so this list
            // matches the expense lines in the report above.
            val pengeluaran = AppState.expenses.filter { Accounting.inPeriod(it.date, month, day) }
            if (pengeluaran.isNotEmpty()) item { SectionHeader("Pengeluaran") }
            // The expense id is the item key, and Compose lazy lists require keys to be unique, so
            // two records with the same id would break the list.
            items(pengeluaran, key = { it.id }) { r -> ModernCard { AccountingRecordContent(r, currency) } }
        } else {
            item {
                ModernCard {
                    Column(Modifier.padding(12.dp)) {
                        KeyValue("Saldo awal", money(currency, cashFlow.opening))
                        KeyValue("Kas masuk", money(currency, cashFlow.inflow))
                        KeyValue("Kas keluar", money(currency, cashFlow.outflow))
                        KeyValue("Saldo akhir", money(currency, cashFlow.closing))
                    }
                }
            }
            // With no cash movements, a single message row replaces the cash book list, while the
            // summary card above still shows the opening and closing balances.
            if (cashBook.isEmpty()) item { Text("Belum ada mutasi kas pada periode ini", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            items(cashBook) { row -> ModernCard { with(AccountingRowContent(row, currency)) { Content() } } }
        }
    }

    // The dialog is drawn outside the LazyColumn and shows only while the flag is true; both its
    // buttons and dismissing it clear the flag.
    if (addingExpense.value) ExpenseDialog(addingExpense)
}

/** Form "Catat Pengeluaran": akun beban, keterangan, jumlah, tanggal dan jam. */
@Composable
private fun ExpenseDialog(open: MutableState<Boolean>) {
    // One remembered instant seeds both the date and the time defaults, so they describe the same
    // moment and do not change on recomposition.
    val now = remember { Date() }
    val account = remember { mutableStateOf(Accounts.BEBAN_OPERASIONAL) }
    val description = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    // Locale.US keeps the digits ASCII, so the default text always passes the date pattern check
    // below.
    val date = remember { mutableStateOf(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)) }
    val time = remember { mutableStateOf(SimpleDateFormat("HH:mm:ss", Locale.US).format(now)) }
    // Text that fails to parse counts as zero, which disables saving; for example "3000000000" is
    // larger than an Int, becomes 0, and Simpan stays greyed out.
    val nominal = amount.value.toIntOrNull() ?: 0
    // Dates must stay yyyy-MM-dd, since reports match periods by that text.
    val dateOk = Regex("""\d{4}-\d{2}-\d{2}""").matches(date.value)
    AlertDialog(
        onDismissRequest = { open.value = false },
        title = { Text("Catat Pengeluaran") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chosen label is mapped back to the first expense account whose name matches
                // it, so the stored value is the account and not its label.
                DropdownField("Akun", Accounts.EXPENSE_ACCOUNTS.map(Accounts::name), Accounts.name(account.value)) { n ->
                    account.value = Accounts.EXPENSE_ACCOUNTS.first { Accounts.name(it) == n }
                }
                FormField("Keterangan", description.value, { description.value = it })
                // Non-digit characters are stripped as the user types, so "12.500" becomes "12500"
                // and a minus sign cannot be entered.
                FormField("Jumlah", amount.value, { amount.value = it.filter(Char::isDigit) }, keyboardType = KeyboardType.Number)
                FormField("Tanggal (yyyy-MM-dd)", date.value, { date.value = it.trim() })
                FormField("Jam (HH:mm:ss)", time.value, { time.value = it.trim() })
            }
        },
        confirmButton = {
            TextButton(enabled = nominal > 0 && dateOk, onClick = {
                AppState.addExpense(ExpenseRecord(date = date.value, time = time.value, account = account.value,
                    description = description.value.trim(), amount = nominal))
                open.value = false
            }) { Text("Simpan") }
        },
        dismissButton = { TextButton(onClick = { open.value = false }) { Text("Batal") } },
    )
}

/** Hapus satu pengeluaran (ikon 🗑 di barisnya). */
internal class RemoveExpenseAction(private val r: ExpenseRecord) : () -> Unit {
    /**
     * Removal is passed on straight to AppState, which owns the expense list.
     */
    override fun invoke() = AppState.removeExpense(r)
}

/**
 * The amount is turned into its decimal text because the formatter takes a string; no rounding
 * happens here.
 */
internal fun money(currency: String, amount: Int): String = Formatters.formatMoney(amount.toString(), currency)

/** Bagikan laba rugi, buku kas dan neraca saldo periode [filter] sebagai CSV. */
internal fun shareCsv(
    income: IncomeStatement,
    cashFlow: CashFlow,
    cashBook: List<CashBookRow>,
    trial: List<AccountBalance>,
    ctx: Context,
    filter: MutableState<PeriodFilter>,
) {
    // Each section begins with its own header row, and sections have different column counts, so
    // the CSV rows are ragged by design.
    val rows = buildList {
        add(listOf("Laporan Keuangan", filter.value.label))
        add(listOf("Laba Rugi", "akun", "jumlah"))
        (income.revenue + income.expenses).forEach { add(listOf(it.code, it.name, it.normalBalance.toString())) }
        add(listOf("", "Laba bersih", income.netIncome.toString()))
        add(listOf("Buku Kas", "saldo awal", cashFlow.opening.toString(), "saldo akhir", cashFlow.closing.toString()))
        add(listOf("tanggal", "jam", "keterangan", "ref", "masuk", "keluar", "saldo"))
        cashBook.forEach { add(listOf(it.date, it.time, it.description, it.ref, it.debit.toString(), it.credit.toString(), it.balance.toString())) }
        add(listOf("Neraca Saldo", "akun", "debit", "kredit"))
        trial.forEach { add(listOf(it.code, it.name, it.debit.toString(), it.credit.toString())) }
    }
    // The CSV goes as plain text in EXTRA_TEXT rather than as an attached file; the subject only
    // suggests a file name.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_TEXT, Accounting.csv(rows))
        // The suggested name uses only monthYear, so a single-day export gets the same name as the
        // whole month.
        putExtra(Intent.EXTRA_SUBJECT, "laporan_keuangan_${filter.value.monthYear}.csv")
    }
    // Wrapping the intent in a chooser makes the user pick the receiving app each time.
    ctx.startActivity(Intent.createChooser(intent, "Export laporan keuangan"))
}

/**
 * Draws one cash book row: an up or down icon, the description with date, time and reference, and
 * the signed amount above the running balance.
 */
private class AccountingRowContent(private val row: CashBookRow, private val currency: String) {
    @Composable
    fun ColumnScope.Content() {
        Row(Modifier.padding(11.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // A row counts as incoming only when debit is strictly positive; a zero debit falls to
            // the outgoing style and shows the credit, even if credit is also zero.
            val c = if (row.debit > 0) successGreen else dangerRed
            // The icon sits on a 30dp rounded square filled with the row colour at 13% opacity.
            Box(Modifier.size(30.dp).background(c.copy(alpha = 0.13f), RoundedCornerShape(9.dp)), contentAlignment = Alignment.Center) {
                Icon(if (row.debit > 0) Icons.Default.TrendingUp else Icons.Default.TrendingDown, null, Modifier.size(16.dp), tint = c)
            }
            Spacer(Modifier.width(9.dp))
            // Weight 1 lets the description column take the leftover width, keeping the amount
            // column at its natural size on the right.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // One line only, so a long description cannot push the row taller.
                Text(row.description, fontWeight = FontWeight.Bold, fontSize = 12.5.sp, maxLines = 1)
                // The second line joins date, time and reference into one muted caption.
                Text("${row.date} ${row.time} · ${row.ref}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                // Sign and amount follow the same debit test as the colour, so a row with debit
                // 5000 shows "+" and 5000 while credit is ignored.
                Text((if (row.debit > 0) "+" else "−") + money(currency, if (row.debit > 0) row.debit else row.credit), fontWeight = FontWeight.Bold, color = c, fontSize = 12.5.sp)
                // Balance is shown as given, with no sign prefix, whatever its value.
                Text("Saldo ${money(currency, row.balance)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
            }
        }
    }
}
