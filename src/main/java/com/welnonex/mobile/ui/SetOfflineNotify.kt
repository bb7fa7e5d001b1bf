/*
 * Saves the offline-notify preference, then starts or cancels the periodic OfflineCheckWorker to
 * match and toasts the new state.
 */
package com.welnonex.mobile.ui

import android.content.Context
import com.welnonex.mobile.data.Prefs
import com.welnonex.mobile.work.OfflineCheckWorker

suspend fun setOfflineNotify(context: Context, on: Boolean) {
    // The preference is written before the worker is scheduled or cancelled, in both branches.
    Prefs(context).setOfflineNotify(on)
    if (!on) {
        OfflineCheckWorker.cancelPeriodic(context)
        AppState.toast("Notifikasi pelanggan offline dimatikan")
    } else {
        // tandai data offline belum siap sebelum cek berkala dijadwalkan
        Prefs(context).setOfflineKnownReady(false)
        OfflineCheckWorker.enqueuePeriodic(context)
        AppState.toast("Notifikasi pelanggan offline aktif")
    }
}
