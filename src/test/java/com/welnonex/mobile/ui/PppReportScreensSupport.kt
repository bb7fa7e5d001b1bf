package com.welnonex.mobile.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.welnonex.mobile.data.RouterSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking

/**
 * The PPP, report, billing and backup screen tests: the shared screen setup with the owner signed in
 * (PIN 0000) and this month's dates as the router's sales scripts write them.
 */
abstract class PppReportScreensSupport : RouterScreensSupport() {
    private val now = Date()
    fun fmt(pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(now)
    /** This month as "yyyy-MM", and as the owner the router's sales scripts carry ("mar2025"). */
    val month = fmt("yyyy-MM")
    val owner = fmt("MMM").lowercase(Locale.US) + fmt("yyyy")

    /** Starts the stand-in with [seed], selects it as the app's router and signs the owner in (PIN 0000). */
    override fun routerSession(seed: String): RouterSession =
        useRouter("/system/identity name=R1\n$seed") { it.copy(version = "7.16.2") }
            .also { check(runBlocking { AppState.masuk(null, "0000") }) }

    /** Waits until [text] shows, scrolling the screen's list or form to it when it is below the fold. */
    override fun waitText(text: String, substring: Boolean) = waitFor {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() ||
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
    }

    /** Scrolls the screen's scrollable list or form until [text] shows. */
    fun scrollTo(text: String) { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }

    /** Scrolls to [text] and clicks it. */
    fun scrollClick(text: String) {
        scrollTo(text)
        compose.onNode(hasText(text) and !hasAnyAncestor(isDialog())).performClick()
    }

    fun dialogButton(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
}
