/*
 * Fills the hotspot add-user, edit-profile and add-binding forms and checks what they save on the
 * router. Each test seeds the router through routerSession, sets AppState, which the form reads,
 * and renders with showStack, whose lambda receives the current screen. After the save click, the
 * test either polls the router rows or waits for AppState.current to move to the screen the form
 * returns to, and only then asserts the stored values.
 */
package com.welnonex.mobile.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.welnonex.mobile.data.WelnonexRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HotspotFormsTest : RouterScreensSupport() {


    @Test
    fun addUserSavesTheUserOnTheRouterInTheChosenBatch() {
        // The seeded user's comment makes a batch that the picker lists as "05/03/2025 · 1jam -
        // batch1".
        routerSession("/ip/hotspot/user name=k7m2 password=k7m2 comment=\"vc-05/03/2025 : 1jam - batch1\"\n")
        showStack { AddUserScreen() }
        waitText("(tanpa batch)")
        compose.onNodeWithText("(tanpa batch)").performScrollTo().performClick()
        waitText("05/03/2025 · 1jam - batch1")
        compose.onNodeWithText("05/03/2025 · 1jam - batch1").performClick()
        compose.onNodeWithText("Username").performTextInput("tamu01")
        compose.onNodeWithText("Password").performTextInput("rahasia")
        // The limit is typed as 2 and stored as limit-bytes-total 2097152, that is 2 × 1024 ×
        // 1024.
        compose.onNodeWithText("Data Limit").performTextInput("2")
        compose.onNodeWithText("Simpan User").performScrollTo().performClick()
        waitRows("/ip/hotspot/user", "?name" to "tamu01") { it.isNotEmpty() }
        val u = rows("/ip/hotspot/user", "?name" to "tamu01").single()
        // No profile is picked, so the user gets "default", and the comment is copied from the
        // chosen batch.
        assertEquals(listOf("rahasia", "default", "2097152", "vc-05/03/2025 : 1jam - batch1"),
            listOf(u["password"], u["profile"], u["limit-bytes-total"], u["comment"]))
    }

    @Test
    fun editProfileWritesTheChangesToTheRouter() {
        val s = routerSession("/ip/hotspot/user/profile name=1jam rate-limit=2M/2M shared-users=1\n")
        // EditProfileScreen edits AppState.editingProfile, so it is loaded from the router through
        // the repository before the screen is pushed and shown.
        AppState.editingProfile = runBlocking { WelnonexRepository.userProfiles(s) }.single { it.name == "1jam" }
        AppState.push(Screen.EditProfile)
        showStack { if (it == Screen.EditProfile) EditProfileScreen() }
        waitText("Rate Limit (2M/5M)")
        compose.onNodeWithText("Rate Limit (2M/5M)").performTextReplacement("4M/4M")
        compose.onNodeWithText("Simpan Perubahan").performScrollTo().performClick()
        // Saving returns to Dashboard, so this wait also shows that the save finished before the
        // row is read.
        compose.waitUntil(WAIT) { AppState.current == Screen.Dashboard }
        assertEquals("4M/4M", rows("/ip/hotspot/user/profile", "?name" to "1jam").single()["rate-limit"])
    }

    @Test
    fun bindingsFabOpensAddBindingWhichSavesTheBinding() {
        routerSession()
        AppState.push(Screen.Bindings)
        // The lambda follows the current screen, so tapping "+" swaps the list for
        // AddBindingScreen without anything else in the test.
        showStack { if (it == Screen.AddBinding) AddBindingScreen() else IpBindingsScreen() }
        waitText("+")
        compose.onNodeWithText("+").performClick()
        waitText("MAC Address")
        compose.onNodeWithText("MAC Address").performTextInput("AA:BB:CC:00:00:09")
        compose.onNodeWithText("IP Address").performTextInput("10.5.50.9")
        compose.onNodeWithText("Simpan Binding").performScrollTo().performClick()
        compose.waitUntil(WAIT) { AppState.current == Screen.Bindings }
        val b = rows("/ip/hotspot/ip-binding").single()
        // The type is never chosen in the form, yet it is stored as bypassed.
        assertEquals(listOf("AA:BB:CC:00:00:09", "10.5.50.9", "bypassed"), listOf(b["mac-address"], b["address"], b["type"]))
    }
}
