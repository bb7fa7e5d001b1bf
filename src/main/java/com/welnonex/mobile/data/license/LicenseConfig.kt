package com.welnonex.mobile.data.license

/**
 * Konstanta lisensi.
 */
object LicenseConfig {

    // Alamat server aktivasi bawaan.
    const val ACTIVATION_SERVER_URL = "https://activation.example"

    /**
     * This value is compiled into the app.
     */
    const val LICENSE_SECRET = "YOUR_LICENSE_SECRET"

    const val SELLER_WHATSAPP = "6280000000000"

    // --- Prefix code ---
    const val DEVICE_PREFIX = "HS-"

    const val KEY_PREFIX = "AK-"

    const val VOUCHER_PREFIX = "VC-"

    // --- Whitelist ---
    /** Kode owner awal untuk trial-seed lokal. */
    val LICENSE_SEEDS: List<String> = listOf("HOTSPOTKU-OWNER")

    /** Override URL portal. Kalau null pakai [ACTIVATION_SERVER_URL]. */
    @Volatile
    var serverUrlOverride: String? = null

    /**
     * The override wins whenever it is non-null, including an empty string.
     */
    fun getActivationUrl(): String = serverUrlOverride ?: ACTIVATION_SERVER_URL

    /** URL portal = URL aktivasi. */
    val portalUrl: String get() = getActivationUrl()

    /** URL halaman penjualan = URL aktivasi juga. */
    val salesUrl: String get() = getActivationUrl()

    /**
     * Only checks the "http" prefix, so "https" URLs pass and a blank override fails.
     */
    fun isActivationConfigured(): Boolean = getActivationUrl().startsWith("http")
}
