/*
 * Posts app-update status notifications on one channel. Each public status function first makes
 * sure the channel exists, builds a NotificationCompat for CHANNEL_ID, and posts it under the
 * shared NOTIF_ID. Because of that shared id, each newer status replaces whatever was shown
 * before, including the ongoing download notice. Only siapPasang gets a tap action, which opens
 * MainActivity with EXTRA_PASANG_UPDATE set to true. Any exception thrown while posting is
 * swallowed, so callers never see a failure.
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

/**
 * Notifikasi status update aplikasi: **"sedang mengunduh" / "siap dipasang" /
 * "sudah versi terbaru" / "gagal"**. Semuanya memakai satu id notifikasi,
 * jadi status baru menggantikan yang lama.
 */
object UpdateNotifier {
    /**
     * Once a channel exists its user-facing settings belong to the user, so changing this id
     * creates a separate channel.
     */
    const val CHANNEL_ID = "update_aplikasi"
    /**
     * Intent extra key; the receiver of the tap intent checks this boolean.
     */
    const val EXTRA_PASANG_UPDATE = "pasang_update"
    /**
     * Shared by all four status notifications so that they overwrite each other.
     */
    private const val NOTIF_ID = 4815

    /**
     * The channel is created only when missing, so an existing channel's settings are left
     * untouched.
     */
    fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID, "Update aplikasi", NotificationManager.IMPORTANCE_DEFAULT
                ).apply { description = "Notifikasi saat ada versi baru HOTSPOTKU siap dipasang" }
            )
        }
    }

    /** Membuka MainActivity dengan tanda [EXTRA_PASANG_UPDATE]. */
    private fun intentPasang(context: Context): PendingIntent {
        // NEW_TASK lets the activity start from outside an activity context; CLEAR_TOP brings an
        // existing MainActivity forward and drops the activities above it.
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_PASANG_UPDATE, true)
        // With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent and
        // refresh its extras; FLAG_IMMUTABLE keeps other apps from altering it.
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /** Sedang mengunduh — indeterminate dan ongoing. */
    fun sedangMengunduh(context: Context) {
        pastikanChannel(context)
        // setProgress(0, 0, true) shows an indeterminate bar. Ongoing keeps it from being swiped
        // away, so it stays until another status replaces it under the same id. OnlyAlertOnce
        // stops repeated calls from alerting again.
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_tagihan)
            .setContentTitle("Mengunduh update HOTSPOTKU…")
            .setContentText("Update akan dipasang setelah selesai diunduh.")
            .setProgress(0, 0, true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(NOTIF_ID, notif) }
    }

    /** Update siap dipasang. Ketuk → buka MainActivity untuk memasang. */
    fun siapPasang(context: Context, versi: String) {
        pastikanChannel(context)
        val pesan = "Ketuk untuk memasang. Data & lisensi Anda tidak terpengaruh."
        // BigTextStyle shows the full message when the notification is expanded.
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_tagihan)
            .setContentTitle("Update HOTSPOTKU $versi siap dipasang")
            .setContentText(pesan)
            .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(
                "Update HOTSPOTKU $versi siap dipasang"
            ).bigText(pesan))
            .setContentIntent(intentPasang(context))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(NOTIF_ID, notif) }
    }

    /** Sudah versi terbaru. Prioritas RENDAH — ini info sekilas, bukan alert. */
    fun sudahTerbaru(context: Context, versi: String) {
        pastikanChannel(context)
        // On Android 8 and later the channel's importance governs the alert and this priority is
        // ignored.
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_tagihan)
            .setContentTitle("HOTSPOTKU sudah versi terbaru")
            .setContentText("Versi terpasang: $versi")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setAutoCancel(true)
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(NOTIF_ID, notif) }
    }

    /** Update gagal, dengan [pesan] sebagai keterangan. */
    fun gagal(context: Context, pesan: String) {
        pastikanChannel(context)
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_tagihan)
            .setContentTitle("Update HOTSPOTKU gagal")
            .setContentText(pesan)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(NOTIF_ID, notif) }
    }

    /**
     * Returns without creating anything when the NotificationManager service is unavailable.
     */
    private fun pastikanChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) ensureChannel(context)
    }
}
