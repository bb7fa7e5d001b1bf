package com.welnonex.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welnonex.mobile.data.CustomerPlace
import com.welnonex.mobile.data.FiberNode
import com.welnonex.mobile.data.Prefs
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.license.License
import com.welnonex.mobile.data.license.LicenseRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * App-wide state holder. Persistence calls run on the IO dispatcher, and every save is silently
 * skipped while prefs is still null.
 */
object AppState {
    private val scope = CoroutineScope(Dispatchers.IO)

    // Mengirim perintah pelepasan, lalu membersihkan data lisensi lokal.
    fun unlinkLicense(lic: License, onDone: (Boolean, String) -> Unit) {
        // Local license data is cleared only after unlinkDevice returns without throwing. On
        // failure the stored license is kept, and onDone runs on an IO thread rather than the main
        // thread.
        scope.launch {
            try {
                LicenseRepository.unlinkDevice(lic)
                prefs?.clearLicense()
                setLicense(null)
                onDone(true, "Lisensi dilepas. Kini Anda bisa memakainya di HP lain.")
            } catch (e: Exception) {
                onDone(false, e.message ?: "Gagal melepas lisensi")
            }
        }
    }

    /**
     * The setter is private so updates go through upsertSession, which also persists the list.
     */
    var sessions by mutableStateOf<List<RouterSession>>(emptyList())
        private set

    var license by mutableStateOf<License?>(null)
    val customers = mutableStateListOf<CustomerPlace>()
    val fiberNodes = mutableStateListOf<FiberNode>()

    fun upsertSession(list: List<RouterSession>) {
        sessions = list
        scope.launch {
            prefs?.saveSessions(list)
        }
    }

    fun updateCustomer() {
        // toList() saves a snapshot, so later edits to customers do not change what is written.
        scope.launch {
            prefs?.saveCustomers(customers.toList())
        }
    }
    fun updateFiberNode() {
        scope.launch {
            prefs?.saveFiberNodes(fiberNodes.toList())
        }
    }

    /**
     * Only persists the list. The sessions state is left unchanged.
     */
    fun updateSelectedInfo(list: List<RouterSession>) {
        scope.launch {
            prefs?.saveSessions(list)
        }
    }

    var prefs: Prefs? = null
}
