package com.welnonex.mobile.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoucherScreensTest : RouterScreensSupport() {

    @Test
    fun generateCreatesTheUsersOnTheRouterAndTheVoucherScreenListsThem() {
        routerSession()
        AppState.push(Screen.Generate)
        showStack { if (it == Screen.Voucher) VoucherScreen() else GenerateUsersScreen() }
        waitText("Generate")
        compose.onNodeWithText("Generate").performScrollTo().performClick()
        compose.waitUntil(WAIT) { AppState.current == Screen.Voucher }

        val users = rows("/ip/hotspot/user")
        assertEquals(5, users.size)
        assertEquals(AppState.lastGenerateBatch, users.map { it["comment"] }.distinct().single())
        compose.onNodeWithText("Total 5", substring = true).assertExists()
        for (u in users) {
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("User: ${u["name"]}"))
            compose.onNodeWithText("Pass: ${u["password"]}").assertExists()
        }
    }
}
