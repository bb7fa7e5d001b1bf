/*
 * Posts a status-bar notification with a caller-supplied title and body, creating its notification
 * channel the first time it is missing. The channel check runs before the builder, so the
 * notification is always posted to a channel that exists. A failed post is swallowed, so callers
 * never see an exception from this call.
 */
package com.welnonex.mobile.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.welnonex.mobile.R

/**
 * Notifikasi bar-status saat data sinkronisasi dari HP kasir
 * masuk ke laporan operator.
 */
object SyncNotifier {

    const val CHANNEL_ID = "sync_kasir"
    /**
     * Every call reuses this id, so a new notice replaces the previous one instead of stacking.
     */
    private const val NOTIF_ID = 4712

    fun kabari(context: Context, judul: String, isi: String) {
        // Returns quietly when the service is unavailable, so nothing is posted.
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Sinkronisasi kasir",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply { description = "Notifikasi saat data penjualan dari HP kasir masuk" }
            )
        }
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_tagihan)
            .setContentTitle(judul)
            .setContentText(isi)
            .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(judul).bigText(isi))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        try {
            // Kegagalan mengirim notifikasi (mis. izin belum diberi) diabaikan.
            NotificationManagerCompat.from(context).notify(NOTIF_ID, notif)
        } catch (_: Throwable) {
        }
    }
}
