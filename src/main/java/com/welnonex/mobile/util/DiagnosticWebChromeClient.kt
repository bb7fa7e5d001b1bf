/*
 * Sends JavaScript console errors from the map page to logcat and keeps only the first one in the
 * shared diag state, because later errors are ignored once diag is non-blank.
 */
package com.welnonex.mobile.util

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

import androidx.compose.runtime.MutableState

/** WebChromeClient untuk kartu peta: error JavaScript pertama dicatat ke diag. */
private class DiagnosticWebChromeClient(private val diag: MutableState<String>) : WebChromeClient() {
    override fun onConsoleMessage(m: ConsoleMessage): Boolean {
        if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            Log.e("LeafletMap", "console.error: " + m.message())
            if (diag.value.isBlank()) diag.value = "JS: " + m.message()
        }
        // Returning true marks every console message as handled, including non-error levels that
        // are not logged here.
        return true
    }
}
