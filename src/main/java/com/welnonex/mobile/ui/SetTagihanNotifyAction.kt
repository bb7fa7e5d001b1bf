/*
 * Persists the tagihan notify flag first, then enqueues or cancels the periodic TagihanCheckWorker
 * to match it and toasts the new state.
 */
package com.welnonex.mobile.ui

import android.content.Context

import com.welnonex.mobile.data.Prefs
import com.welnonex.mobile.work.TagihanCheckWorker

suspend fun setTagihanNotifyAction(context: Context, on: Boolean) {
    Prefs(context).setTagihanNotify(on)
    if (on) {
        TagihanCheckWorker.enqueuePeriodic(context)
        AppState.toast("Notifikasi tagihan PPP aktif")
    } else {
        TagihanCheckWorker.cancelPeriodic(context)
        AppState.toast("Notifikasi tagihan PPP dimatikan")
    }
}
