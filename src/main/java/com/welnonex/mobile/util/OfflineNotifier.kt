/*
 * Posts one status notification listing the PPP users that have just gone offline on a router.
 * postOffline checks canPost first, then ensures the channel exists, then builds a notification
 * whose tap reopens MainActivity. Every post uses the same notification id. A new post therefore
 * replaces the previous one instead of adding another.
 */
package com.welnonex.mobile.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.welnonex.mobile.MainActivity
import com.welnonex.mobile.R

/**
 * Notifikasi pelanggan PPP yang baru offline, di channel tersendiri.
 * Tap notif membuka app.
 */
object OfflineNotifier {
    const val CHANNEL_ID = "ppp_offline"
    private const val NOTIF_ID = 4101

    /** Notifikasi boleh diposting (izin POST_NOTIFICATIONS di Android 13+ dan tidak dimatikan user)? */
    fun canPost(context: Context): Boolean {
        // Below Android 13 there is no runtime notification permission, so only the user's
        // app-level switch is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Returns silently when the NotificationManager is unavailable. An existing channel is left
     * untouched, so its name, importance and description are set only on first creation.
     */
    fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID, "Pelanggan PPP offline",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = "Notifikasi saat ada pelanggan PPPoE yang baru offline" },
        )
    }

    /** Posting daftar [baru] (nama user PPP yang baru offline) di router [router]. */
    fun postOffline(context: Context, router: String, baru: List<String>, total: Int) {
        // Without permission nothing is built or posted, and the caller is not told.
        if (!canPost(context)) return
        ensureChannel(context)
        // NEW_TASK allows starting the activity from a non-activity context. CLEAR_TOP brings an
        // existing MainActivity forward by clearing any activities above it.
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 2 together with FLAG_UPDATE_CURRENT keeps a single pending intent that
        // later posts update. FLAG_IMMUTABLE is required from Android 12 on.
        val tap = PendingIntent.getActivity(
            context, 2, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // For example, baru = [u1, u2] with total 5 gives the title "2 pelanggan PPP baru offline"
        // and the text "u1, u2". The expanded view adds "Router <router> · total offline 5". An
        // empty list still posts, with the title count 0.
        val judul = "${baru.size} pelanggan PPP baru offline"
        val isi = baru.joinToString(", ")
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_offline)
            .setContentTitle(judul)
            .setContentText(isi)
            .setStyle(NotificationCompat.BigTextStyle()
                .setBigContentTitle(judul)
                .bigText("$isi\n\nRouter $router · total offline $total"))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        // runCatching swallows any exception from notify, such as a SecurityException if
        // permission is revoked after the check. This call never throws to the caller.
        runCatching { NotificationManagerCompat.from(context).notify(NOTIF_ID, notif) }
    }
}
