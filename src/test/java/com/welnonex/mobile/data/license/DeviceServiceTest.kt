package com.welnonex.mobile.data.license

import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceServiceTest {
    @Test
    fun deviceCodeComesFromTheAndroidId() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "abc123")
        // The code is computed once per process; forget one an earlier test (AppState.init) made.
        DeviceService::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
        val code = DeviceService.getDeviceCode(ctx)
        assertTrue(code, Regex("HS-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}").matches(code))
        // SHA-256("hotspotku::v1::abc123"), first twelve hex digits.
        val hex = java.security.MessageDigest.getInstance("SHA-256")
            .digest("hotspotku::v1::abc123".toByteArray()).joinToString("") { "%02X".format(it) }.take(12)
        assertEquals("HS-${hex.substring(0, 4)}-${hex.substring(4, 8)}-${hex.substring(8)}", code)
    }
}
