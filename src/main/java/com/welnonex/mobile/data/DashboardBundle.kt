package com.welnonex.mobile.data

/** Ringkasan dashboard sekaligus. */
data class DashboardBundle(
    val info: DashboardInfo = DashboardInfo(),
    val logs: List<LogEntry> = emptyList(),
    val income: IncomeSummary = IncomeSummary(),
    val ppp: PppCounts = PppCounts(),
    val interfaces: List<String> = emptyList(),
    val isolirCount: Int = 0,
    // Secret PPP yang sedang offline.
    val pppOffline: List<PppSecret> = emptyList()
)
