/*
 * Holds one full backup snapshot. Every field after expenses defaults to an empty or preset value.
 * summary turns the counts into one display line.
 */
package com.welnonex.mobile.data

/** Semua data yang dibackup: sesi (termasuk password terenkripsi), penjualan, beban, dan master admin. */
data class BackupData(
    val adminUser: String, val adminPasswordEnc: String,
    val sessions: List<RouterSession>, val sales: List<SaleRecord>,
    val expenses: List<ExpenseRecord> = emptyList(),
    val pppPayments: List<PppPaymentRecord> = emptyList(),
    val selectedSessionId: String? = null,
    val customers: List<CustomerPlace> = emptyList(),
    val fiberNodes: List<FiberNode> = emptyList(),
    val isolirTemplate: IsolirTemplate = IsolirTemplate(),
    val voucherBatches: List<VoucherBatchEntry> = emptyList(),
    val isolirSetupSessions: Set<String> = emptySet(),
    val offlineNotify: Boolean = true,
    val tagihanNotify: Boolean = true,
    val syncKode: String = "",
    val exportedAt: String = "",
    val appVersion: String = "") {
    /**
     * Adds up each batch's size, so zero batches give zero vouchers.
     */
    val jumlahVoucher get() = voucherBatches.sumOf { it.size }
    val summary: String
        get() = buildList {
            // Router, sale and expense counts always show, even at zero; the parts below show only
            // when non-empty, and all are joined by " · ".
            add("${sessions.size} router"); add("${sales.size} penjualan")
            add("${expenses.size} beban")
            if (pppPayments.isNotEmpty()) add("${pppPayments.size} bayar PPP")
            // Customers and fiber nodes share one count, so 3 customers and 2 nodes give "5 titik
            // peta".
            if (customers.isNotEmpty() || fiberNodes.isNotEmpty()) add("${customers.size + fiberNodes.size} titik peta")
            if (voucherBatches.isNotEmpty()) add("${voucherBatches.size} batch voucher")
            if (isolirSetupSessions.isNotEmpty()) add("${isolirSetupSessions.size} isolir siap")
        }.joinToString(" · ")
}
