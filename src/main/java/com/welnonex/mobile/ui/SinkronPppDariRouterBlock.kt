/*
 * Fetches the router report, turns unseen rows into PppPaymentRecord entries, then appends and
 * saves them. On every path, onDone is called exactly once with the added count and a message.
 */
package com.welnonex.mobile.ui

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.PppPaymentRecord
import com.welnonex.mobile.data.RouterSession

/**
 * Tarik data PPP dari router lalu masukkan yang BELUM
 * ada ke riwayat pembayaran PPP lokal — idempotent lewat dedup (tanggal, waktu,
 * user, harga).
 */
private suspend fun sinkronPppDariRouterBlock(
    sesi: RouterSession,
    monthYear: String,
    onDone: (added: Int, message: String) -> Unit,
) {
    // A failed fetch reports zero added, with the exception message or a fallback, and returns
    // before any state changes.
    val dariRouter = runCatching {
        WelnonexRepository.pppSellingReport(sesi, monthYear)
    }.getOrElse {
        onDone(0, it.message ?: "Gagal membaca data PPP dari router")
        return
    }
    // These are the keys of the existing payments. New keys are added here too, so duplicate rows
    // within one report collapse into one.
    val sudahAda = AppState.pppPayments.mapTo(mutableSetOf()) {
        "${it.date}|${it.time}|${it.customer}|${it.amount}"
    }
    val baru = mutableListOf<PppPaymentRecord>()
    dariRouter.forEach { s ->
        val date = AppState.tanggalDariRecordPpp(s.date) ?: return@forEach
        // A blank time becomes 00:00:00 before keying, so it matches records stored with that
        // default.
        val time = s.time.ifBlank { "00:00:00" }
        val key = "$date|$time|${s.user}|${s.priceInt}"
        if (key !in sudahAda) {
            sudahAda.add(key)
            baru.add(
                PppPaymentRecord(
                    date = date,
                    time = time,
                    customer = s.user,
                    profile = s.profile,
                    period = monthYear,
                    amount = s.priceInt,
                    note = "ditarik dari router",
                    fromRouter = true,
                )
            )
        }
    }
    // State is changed and saved only when at least one record was added.
    if (baru.isNotEmpty()) {
        AppState.pppPayments.addAll(baru)
        AppState.prefs?.savePppPayments(AppState.pppPayments.toList())
    }
    onDone(
        baru.size,
        if (baru.isEmpty()) "Tidak ada pembayaran PPP baru di router"
        else "${baru.size} pembayaran PPP ditambahkan dari router",
    )
}
