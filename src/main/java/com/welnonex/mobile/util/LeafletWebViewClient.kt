/*
 * Tracks the map page load: when it finishes, pageFinished is set and the map's size and centre
 * are applied again through pastikanUkuranPeta; if the main frame fails to load, a message goes
 * into diag and failed is set.
 */
package com.welnonex.mobile.util

import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

/**
 * boxSizePx, centre and zoom are fixed at construction and passed unchanged to pastikanUkuranPeta
 * on every page finish.
 */
private class LeafletWebViewClient(
    private val boxSizePx: IntArray,
    private val centerLat: Double,
    private val centerLon: Double,
    private val zoom: Double,
    private val pageFinished: MutableState<Boolean>,
    private val diag: MutableState<String>,
    private val failed: MutableState<Boolean>
) : WebViewClient() {
    override fun onPageFinished(v: WebView, url: String) {
        Log.d("LeafletMap", "onPageFinished $url (${v.width}x${v.height})")
        pageFinished.value = true
        // Sinkronkan lagi ukuran & tengah peta.
        pastikanUkuranPeta(v, boxSizePx, centerLat, centerLon, zoom)
    }

    override fun onReceivedError(v: WebView, request: WebResourceRequest, error: WebResourceError) {
        Log.e("LeafletMap", "onReceivedError kode=${error.errorCode} ${error.description} mainFrame=${request.isForMainFrame}")
        // Hanya frame utama yang dilaporkan (abaikan sub-resource).
        if (request.isForMainFrame) {
            // This overwrites diag even if it already holds text, so a main-frame failure replaces
            // an earlier JavaScript error message.
            diag.value = "Halaman peta gagal dimuat (kode ${error.errorCode}: ${error.description})"
            failed.value = true
        }
    }
}
