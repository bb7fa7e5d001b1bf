/*
 * Saves the syncAutoTerima preference, then calls SyncWorker.aturJadwal so scheduling runs after
 * the new value is stored.
 */
package com.welnonex.mobile.ui

import android.content.Context
import com.welnonex.mobile.data.Prefs
import com.welnonex.mobile.work.SyncWorker

suspend fun setSyncAutoTerima(context: Context, on: Boolean) {
    Prefs(context).saveSyncAutoTerima(on)
    SyncWorker.aturJadwal(context)
}
