package com.welnonex.mobile.util

import com.welnonex.mobile.data.ExpenseRecord
import com.welnonex.mobile.data.PppPaymentRecord
import com.welnonex.mobile.data.SaleRecord
import java.util.Locale

/**
 * Double-entry accounting engine.
 *
 * Posting model (single-cash):
 *  - Sale (manual + PPP)  → Debit 1-1000 Kas    | Credit 4-1000/4-2000 Pendapatan
 *  - Expense              → Debit <account>     | Credit 1-1000 Kas
 *
 * Every report is derived from the journal or from historical sales/expenses.
 */
object Accounting {

    // ── Period helpers ──

    fun monthOf(date: String): String = if (date.length >= 7) date.substring(0, 7) else date

    /** Whether a yyyy-MM-dd `date` falls in `month` (YYYY-MM), optionally a single `day`. */
    fun inPeriod(date: String, month: String, day: Int? = null): Boolean {
        // Prefix match on the month, so "2024-1" would also match "2024-10" through "2024-12".
        if (!date.startsWith(month)) return false
        if (day == null) return true
        // Assumes yyyy-MM-dd, so the day starts at index 8; a shorter date throws rather than
        // returning false.
        val d = date.substring(8).trim().toIntOrNull() ?: return false
        return d == day
    }

    // ── Journalizing ──

    fun journalFromSale(sale: SaleRecord): JournalEntry = JournalEntry(
        date = sale.date,
        time = sale.time.take(5),
        ref = sale.id.take(8).uppercase(Locale.US),
        description = "Penjualan ${sale.qty} voucher ${sale.profile}".trim(),
        debitAccount = Accounts.KAS,
        creditAccount = Accounts.PENDAPATAN_VOUCHER,
        amount = sale.amount
    )

    /**
     * The period suffix is added only when non-blank, so the description never ends in empty
     * parentheses.
     */
    fun journalFromPpp(payment: PppPaymentRecord): JournalEntry = JournalEntry(
        date = payment.date,
        time = payment.time.take(5),
        ref = payment.id.take(8).uppercase(Locale.US),
        description = "Pembayaran PPP ${payment.customer}${if (payment.period.isBlank()) "" else " (${payment.period})"}",
        debitAccount = Accounts.KAS,
        creditAccount = Accounts.PENDAPATAN_PPP,
        amount = payment.amount
    )

    /**
     * A blank description falls back to the debited account's name.
     */
    fun journalFromExpense(expense: ExpenseRecord): JournalEntry = JournalEntry(
        date = expense.date,
        time = expense.time.take(5),
        ref = expense.id.take(8).uppercase(Locale.US),
        description = expense.description.ifBlank { Accounts.name(expense.account) },
        debitAccount = expense.account,
        creditAccount = Accounts.KAS,
        amount = expense.amount
    )

    /** Build the full journal from voucher sales + PPP payments + expenses, period-filtered. */
    fun journal(
        sales: List<SaleRecord>,
        expenses: List<ExpenseRecord>,
        month: String,
        day: Int? = null,
        ppp: List<PppPaymentRecord> = emptyList()
    ): List<JournalEntry> =
        (sales.filter { inPeriod(it.date, month, day) }.map(::journalFromSale) +
                ppp.filter { inPeriod(it.date, month, day) }.map(::journalFromPpp) +
                expenses.filter { inPeriod(it.date, month, day) }.map(::journalFromExpense))
            .sortedWith(compareBy({ it.date }, { it.time }))

    // ── Trial Balance & derived reports ──

    /** Aggregate a journal into one [AccountBalance] per account touched. */
    fun trialBalance(entries: List<JournalEntry>): List<AccountBalance> {
        val debits = LinkedHashMap<String, Int>()
        val credits = LinkedHashMap<String, Int>()
        for (e in entries) {
            debits[e.debitAccount] = (debits[e.debitAccount] ?: 0) + e.amount
            credits[e.creditAccount] = (credits[e.creditAccount] ?: 0) + e.amount
        }
        // Union of both key sets, so an account only ever debited or only credited still gets a
        // row with zero on the other side.
        return (debits.keys + credits.keys).sorted().map {
            AccountBalance(it, debits[it] ?: 0, credits[it] ?: 0)
        }
    }

    fun incomeStatement(entries: List<JournalEntry>): IncomeStatement {
        val tb = trialBalance(entries)
        // Revenue is shown as its net credit, e.g. credit 500 and debit 50 become credit 450,
        // debit 0.
        val pendapatan = tb.filter { Accounts.isRevenue(it.code) }.map { it.copy(debit = 0, credit = it.credit - it.debit) }
        // Expenses become net debit, so a refund credited to an expense account lowers the
        // reported expense.
        val beban = tb.filter { Accounts.isExpense(it.code) }.map { it.copy(debit = it.debit - it.credit, credit = 0) }
        return IncomeStatement(pendapatan, beban)
    }

    /** Kas register with running balance across the period. [opening] is pre-period kas. */
    fun cashBook(entries: List<JournalEntry>, opening: Int = 0): List<CashBookRow> {
        var bal = opening
        val rows = mutableListOf<CashBookRow>()
        for (e in entries) {
            val masuk = if (e.debitAccount == Accounts.KAS) e.amount else 0
            val keluar = if (e.creditAccount == Accounts.KAS) e.amount else 0
            // Entries that never touch kas are skipped, so they neither add a row nor change the
            // running balance.
            if (masuk == 0 && keluar == 0) continue
            // Running balance starts at opening; with opening 100, in 50 and out 30, the rows read
            // 150 then 120.
            bal += masuk - keluar
            rows.add(CashBookRow(e.date, e.time, e.description, e.ref, masuk, keluar, bal))
        }
        return rows
    }

    /** Kas flow summary: opening balance, cash-in and cash-out of the given entries. */
    fun cashFlow(entries: List<JournalEntry>, opening: Int = 0): CashFlow {
        // An entry with kas on both sides would count as both in and out, netting to zero.
        val masuk = entries.filter { it.debitAccount == Accounts.KAS }.sumOf { it.amount }
        val keluar = entries.filter { it.creditAccount == Accounts.KAS }.sumOf { it.amount }
        return CashFlow(opening, masuk, keluar)
    }

    /**
     * Kas opening balance at the start of the period, from history strictly before it:
     * cash-in (sales + PPP) minus cash-out (expenses).
     */
    fun openingCash(
        sales: List<SaleRecord>,
        expenses: List<ExpenseRecord>,
        month: String,
        day: Int? = null,
        ppp: List<PppPaymentRecord> = emptyList()
    ): Int {
        // String comparison works only because dates are zero-padded yyyy-MM-dd, making lexical
        // order equal to date order.
        val before: (String) -> Boolean = if (day == null) {
            { date -> date < "$month-01" }
        } else {
            // Zero-pads the day so "2024-05-03" compares correctly; with a day set, history before
            // that day counts, including earlier days of the same month.
            val cutoff = String.format(Locale.US, "%s-%02d", month, day);
            { date -> date < cutoff }
        }
        // Voucher sales and PPP payments both debit kas, matching journalFromSale and
        // journalFromPpp.
        val masuk = sales.filter { before(it.date) }.sumOf { it.amount } +
                ppp.filter { before(it.date) }.sumOf { it.amount }
        val keluar = expenses.filter { before(it.date) }.sumOf { it.amount }
        return masuk - keluar
    }

    // ── CSV ──

    /** Build a CSV from already-formatted row values, quoting cells with commas, quotes or line breaks. */
    fun csv(rows: List<List<String>>): String = rows.joinToString("\n") { cols ->
        cols.joinToString(",") { cell ->
            if (cell.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"${cell.replace("\"", "\"\"")}\"" else cell
        }
    }
}
