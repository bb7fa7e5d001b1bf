/*
 * Checks the login screen's PIN and admin-password paths. freshApp clears sessions and users, logs
 * out and saves admin credentials; adminUser adds a PIN user. The show lambda draws a marker text
 * once AppState.loggedIn is true, so the marker's appearance is the sign of a successful login.
 */
package com.welnonex.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest : CoreScreensSupport() {
    @Test
    fun wrongPinIsRefusedRightPinAndAdminPasswordLogIn() {
        freshApp()
        adminUser()
        show { if (AppState.loggedIn) Text("Menu utama") else LoginScreen() }

        compose.onNodeWithText("Uji Admin · Admin").performClick()
        // The PIN node is kept so the wrong PIN can be replaced with the right one in the same
        // field.
        val pin = compose.onNode(hasText("PIN") and hasSetTextAction())
        pin.performTextInput("9999")
        compose.onNodeWithText("Masuk").performScrollTo().performClick()
        waitText("PIN salah", substring = true)
        assertFalse(AppState.loggedIn)

        // Replacement and not input, since input would append to 9999.
        pin.performTextReplacement("1357")
        compose.onNodeWithText("Masuk").performScrollTo().performClick()
        waitText("Menu utama", substring = true)
        assertEquals("Uji Admin", AppState.currentUser?.nama)

        // Logging out makes the lambda draw LoginScreen again for the admin-password path.
        AppState.keluar()
        compose.onNodeWithText("Masuk dengan username & password admin").performScrollTo().performClick()
        // hotspotku / hotspotku is the admin login that freshApp saved.
        compose.onNode(hasText("Username") and hasSetTextAction()).performTextInput("hotspotku")
        compose.onNode(hasText("Password") and hasSetTextAction()).performTextInput("hotspotku")
        compose.onNodeWithText("Masuk").performScrollTo().performClick()
        waitText("Menu utama", substring = true)
    }
}
