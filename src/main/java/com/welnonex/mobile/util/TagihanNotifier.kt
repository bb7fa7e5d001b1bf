/*
 * Builds and posts one status-bar notification summarizing a month's PPP billing from a
 * TagihanRingkasan. postRingkasan first asks OfflineNotifier.canPost and then ensures the channel
 * exists. It then builds a tap intent that opens MainActivity with EXTRA_OPEN_PPP_TAGIHAN, picks a
 * title and body from the summary counts and amounts, and posts under the fixed NOTIF_ID.
 */
package com.welnonex.mobile.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.welnonex.mobile.MainActivity
import com.welnonex.mobile.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Notifikasi ringkasan tagihan PPP di channel tersendiri. Tap notif membuka app
 * dengan extra [EXTRA_OPEN_PPP_TAGIHAN].
 */
object TagihanNotifier {
    const val CHANNEL_ID = "ppp_tagihan"
    /**
     * A fixed ID means each post replaces the previous billing notification instead of adding
     * another.
     */
    const val NOTIF_ID = 4202
    /** Intent-extra penanda untuk membuka layar Tagihan PPP. */
    const val EXTRA_OPEN_PPP_TAGIHAN = "open_ppp_tagihan"

    fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        // Returns early once the channel exists, so the name and settings below take effect only
        // when the channel is first created.
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID, "Tunggakan Tagihan PPP",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Ringkasan pagi: pelanggan yang jatuh tempo dan terlambat bayar"
                enableVibration(false)
                setShowBadge(true)
            },
        )
    }

    /**
     * Posting/ganti (NOTIF_ID tetap) ringkasan tagihan di status bar. No-op kalau
     * notifikasi tidak boleh diposting.
     */
    fun postRingkasan(context: Context, r: TagihanRingkasan) {
        // Nothing is built or posted when posting is not allowed.
        if (!OfflineNotifier.canPost(context)) return
        ensureChannel(context)
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_OPEN_PPP_TAGIHAN, true)
        }
        // Request code 1 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every post and
        // refreshes its extras.
        val tap = PendingIntent.getActivity(
            context, 1, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val uang = Formatters.formatMoney(r.kurang.toString())
        // The first matching case wins. For example, terlambat = 2 with three names due today
        // gives "3 jatuh tempo hari ini · 2 terlambat", and the all-paid text appears only when no
        // count is positive.
        val judul = when {
            r.terlambat > 0 && r.jatuhTempoHariIni.isNotEmpty() -> {
                "${r.jatuhTempoHariIni.size} jatuh tempo hari ini · ${r.terlambat} terlambat"
            }
            r.terlambat > 0 -> {
                "${r.terlambat} pelanggan terlambat bayar"
            }
            r.jatuhTempoHariIni.isNotEmpty() -> {
                "${r.jatuhTempoHariIni.size} pelanggan jatuh tempo hari ini"
            }
            r.belumBayar > 0 -> {
                "${r.belumBayar} pelanggan menunggu pembayaran"
            }
            else -> {
                "Semua tagihan PPP bulan ini lunas"
            }
        }
        // A positive shortfall shows the amount still owed; otherwise the amount already collected
        // is shown.
        val isi = if (r.kurang > 0) {
            "Kurang $uang bulan ${r.bulan} — ketuk untuk menagih"
        } else {
            "Sudah masuk ${Formatters.formatMoney(r.sudahMasuk.toString())} bulan ${r.bulan}"
        }
        // Waktu data terakhir diperbarui; kosong kalau tidak diketahui.
        val diperbarui = if (r.diperbarui > 0L) {
            "Data diperbarui ${SimpleDateFormat("dd/MM HH:mm", Locale("in", "ID")).format(Date(r.diperbarui))}"
        } else ""
        // setOnlyAlertOnce keeps a replacement under the same ID from alerting again while the
        // notification is still showing, and setAutoCancel removes it when tapped.
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_tagihan)
            .setContentTitle(judul)
            .setContentText(isi)
            .setStyle(NotificationCompat.BigTextStyle()
                .setBigContentTitle(judul)
                .bigText("$isi\n$diperbarui\n\nKetuk untuk membuka layar Tagihan PPP."))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(tap)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIF_ID, notif)
    }
}
