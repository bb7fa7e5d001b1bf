/*
 * Collects the AppState lists, the stored admin password, the isolir setup sessions and the
 * current toggle and sync-code values into one JSON string via BackupManager. It then writes the
 * string to a timestamped file under the cache directory and offers it through a share chooser.
 * Any exception is caught and shown as a toast.
 */
package com.welnonex.mobile.ui

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

import com.welnonex.mobile.BuildConfig
import com.welnonex.mobile.data.BackupManager
import com.welnonex.mobile.data.Prefs

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.first

suspend fun buatBackupAction(
    context: Context,
    offlineNotifyOn: MutableState<Boolean>,
    tagihanNotifyOn: MutableState<Boolean>,
    syncKode: MutableState<String>,
) {
    try {
        val p = Prefs(context)
        // first() suspends until the Prefs flow emits once, so this runs inside a coroutine.
        val adminPass = p.adminPasswordEnc.first()
        val json = BackupManager.createJson(
            AppState.adminUser,
            adminPass,
            AppState.sessions,
            AppState.sales.toList(),
            AppState.expenses.toList(),
            AppState.pppPayments.toList(),
            AppState.selected?.id,
            AppState.customers.toList(),
            AppState.fiberNodes.toList(),
            AppState.isolirTemplate,
            AppState.voucherBatches.toList(),
            p.isolirSetupSessions.first(),
            offlineNotifyOn.value,
            tagihanNotifyOn.value,
            syncKode.value,
            BuildConfig.VERSION_NAME,
        )
        val dir = File(context.cacheDir, "backup").apply { mkdirs() }
        // Locale.US keeps the timestamp digits ASCII on any device; two backups in the same second
        // get the same name, and writeText replaces the earlier file.
        val file = File(dir, "welnonex-backup-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.json")
        file.writeText(json)
        // The authority must match a declared FileProvider whose paths cover cacheDir/backup, or
        // getUriForFile throws and the catch reports it.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.name)
            // Without this grant the chosen app cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, "Simpan file backup"))
        AppState.toast(
            "Backup dibuat: ${AppState.sessions.size} router, " +
            "${AppState.sales.size} penjualan, ${AppState.expenses.size} beban, " +
            "${AppState.customers.size + AppState.fiberNodes.size} titik peta, " +
            "${AppState.voucherBatches.size} batch voucher"
        )
    } catch (e: Exception) {
        AppState.toast("Gagal backup: ${e.message}")
    }
}
