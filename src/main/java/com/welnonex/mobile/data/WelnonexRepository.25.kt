package com.welnonex.mobile.data

import com.welnonex.mobile.util.RemoteIpHint

class WelnonexRepository(
) {
    data class PppFormMeta(
        val profiles: List<String>,
        val ipHint: RemoteIpHint?,
    )

    data class IsolirSetupStatus(
        val proxyMenuReady: Boolean = false,
        val profileName: String = "",
        val profileHasScripts: Boolean = false,
        val isolatedIpCount: Int = 0,
        val proxyEnabled: Boolean = false,
        val proxyPort: Int = 0,
        val denyAccess: Boolean = false,
        val natRule: Boolean = false,
        val errorHtmlPushed: Boolean = false,
    ) {
        val profileReady get() = profileName.isNotBlank() && profileHasScripts
        /**
         * A default port of 0 keeps this false even if the proxy is enabled.
         */
        val proxyReady get() = proxyEnabled && proxyPort > 0
        /**
         * Complete only when all five checks pass; proxyMenuReady and isolatedIpCount never count
         * toward it.
         */
        val fullyInstalled get() = profileReady && proxyReady && denyAccess && natRule && errorHtmlPushed
    }

}
