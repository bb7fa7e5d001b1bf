package com.welnonex.mobile.ui

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class VoucherScreensTest : RouterScreensSupport() {

    @Test
    fun generateCreatesTheUsersOnTheRouterAndTheVoucherScreenListsThem() {
        routerSession()
        AppState.push(Screen.Generate)
        // The lambda picks the screen from whatever sits on top of AppState's stack, so a push to
        // Voucher swaps the shown screen.
        showStack { if (it == Screen.Voucher) VoucherScreen() else GenerateUsersScreen() }
        waitText("Generate")
        compose.onNodeWithText("Generate").performScrollTo().performClick()
        // The checks below run only once the app has moved on to the voucher screen.
        compose.waitUntil(WAIT) { AppState.current == Screen.Voucher }

        val users = rows("/ip/hotspot/user")
        // No count is typed in, so the screen's starting values give five users, all sharing one
        // comment equal to the batch id that AppState keeps.
        assertEquals(5, users.size)
        assertEquals(AppState.lastGenerateBatch, users.map { it["comment"] }.distinct().single())
        compose.onNodeWithText("Total 5", substring = true).assertExists()
        for (u in users) {
            // A voucher card may lie below the fold, so the list is scrolled to it before its
            // password line is checked.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("User: ${u["name"]}"))
            compose.onNodeWithText("Pass: ${u["password"]}").assertExists()
        }

        // Printing one voucher to a paired Bluetooth printer records it as a sale of one voucher of the batch.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The adapter is enabled and gets one bonded device named Printer-58, which the printer
        // picker then lists.
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("Printer-58") }))
        // This is the sale count before printing; the wait below passes once it grows.
        val sold = AppState.sales.size
        compose.onAllNodesWithText("Cetak").onFirst().performClick()
        compose.onNodeWithText("Printer-58").performClick()
        compose.waitUntil(WAIT) { AppState.sales.size > sold }
        val sale = AppState.sales.first()
        // The new sale is read from the head of the list: one voucher, profile "default", with the
        // batch id as its note.
        assertEquals(listOf<Any>(1, "default", AppState.lastGenerateBatch), listOf(sale.qty, sale.profile, sale.note))
    }
}
