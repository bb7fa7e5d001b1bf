/*
 * Holds payment details shown to isolated customers, built from JSON by from, with isFilled
 * telling whether any detail was given.
 */
package com.welnonex.mobile.data

import org.json.JSONObject

/** Template info pembayaran untuk pelanggan yang diisolir. */
data class IsolirTemplate(
    val bank: String = "",
    val account: String = "",
    val accountName: String = "",
    val phone: String = "",
    val info: String = ""
) {
    /**
     * True when at least one field has non-whitespace text, so an all-blank template counts as
     * empty.
     */
    val isFilled: Boolean
        get() = bank.isNotBlank() || account.isNotBlank() || accountName.isNotBlank() ||
                phone.isNotBlank() || info.isNotBlank()

    companion object {
        val DEFAULT_INFO =
            "Layanan internet Anda saat ini diisolir karena tagihan belum dibayar. " +
            "Segera lakukan pembayaran, lalu hubungi admin untuk dibuka kembali."

        // A null object gives empty strings for all fields, and orEmpty keeps every field
        // non-null.
        fun from(o: JSONObject?): IsolirTemplate = IsolirTemplate(
            bank = o?.optString("bank").orEmpty(),
            account = o?.optString("account").orEmpty(),
            accountName = o?.optString("accountName").orEmpty(),
            phone = o?.optString("phone").orEmpty(),
            info = o?.optString("info").orEmpty()
        )
    }
}
