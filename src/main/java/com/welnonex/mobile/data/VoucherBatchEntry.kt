/*
 * Models one batch of generated vouchers kept as print history, including each voucher's
 * credentials. from rebuilds an entry from JSON, label formats it as a history row, and batasi
 * caps how many entries are kept. Keys missing from the JSON fall back to defaults, but the id
 * default differs from the constructor's.
 */
package com.welnonex.mobile.data

import java.util.Calendar
import java.util.UUID
import org.json.JSONObject

/**
 * Batch voucher hasil generate (riwayat cetak), termasuk username dan password tiap voucher.
 */
data class VoucherBatchEntry(
    val id: String = UUID.randomUUID().toString(),
    val createdAt: Long = 0L,
    val comment: String = "",
    val profileName: String = "",
    val validity: String = "",
    val price: Int = 0,
    val currency: String = "Rp",
    val vouchers: List<GeneratedVoucher> = emptyList(),
) {
    /** Jumlah voucher dalam batch ini. */
    val size: Int get() = vouchers.size

    /** Label baris riwayat: "comment · N voucher · DD/MM/YY HH:mm". */
    fun label(now: Long = System.currentTimeMillis()): String {
        // A createdAt of zero or less shows "-". A positive value is read in the device's default
        // time zone, with the year taken modulo 100, so 2024 prints as 24.
        val tanggal = if (createdAt > 0) {
            // Calendar months are zero-based, so MONTH + 1 is used to print January as 01.
            val c = Calendar.getInstance().apply { timeInMillis = createdAt }
            "%02d/%02d/%02d %02d:%02d".format(
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100,
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
            )
        } else "-"
        // Uses comment first, then profileName, then "Batch". Text that is empty or only
        // whitespace counts as blank.
        val nama = comment.ifBlank { profileName.ifBlank { "Batch" } }
        return "$nama · $size voucher · $tanggal"
    }

    /**
     * batasi keeps the leading entries, so callers must put the entries they want to keep first.
     * For example, a list of 25 keeps indices 0 to 19.
     */
    companion object {
        /** Batas jumlah entri riwayat. */
        val MAX_RIWAYAT = 20

        /** Memotong daftar menjadi [MAX_RIWAYAT] entri pertama bila melebihi batas. */
        fun batasi(list: List<VoucherBatchEntry>): List<VoucherBatchEntry> =
            if (list.size <= MAX_RIWAYAT) list else list.take(MAX_RIWAYAT)

        /**
         * optString gives "" for a missing "id", so a parsed entry gets an empty id, not a new
         * UUID. A missing "currency" becomes "Rp".
         */
        fun from(o: JSONObject) = VoucherBatchEntry(
            id = o.optString("id"), createdAt = o.optLong("createdAt", 0L),
            comment = o.optString("comment"), profileName = o.optString("profileName"),
            validity = o.optString("validity"), price = o.optInt("price", 0),
            currency = o.optString("currency", "Rp"),
            vouchers = o.optJSONArray("vouchers")?.let { a ->
                (0 until a.length()).map { i ->
                    val v = a.getJSONObject(i)
                    // Every array element must be an object, because getJSONObject throws
                    // otherwise. A missing username or password becomes "".
                    GeneratedVoucher(v.optString("username"), v.optString("password"))
                }
            } ?: emptyList(),
        )
    }
}
