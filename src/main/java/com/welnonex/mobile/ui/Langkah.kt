package com.welnonex.mobile.ui

/**
 * One guide step; only judul and ringkas are required, other fields default to empty or null.
 */
private data class Langkah(
    val judul: String,
    val ringkas: String,
    val detail: List<String> = emptyList(),
    /** Catatan peringatan untuk langkah ini, opsional. */
    val perhatian: String? = null,
    /** Potongan kode yang menyertai langkah, opsional. */
    val kode: String? = null,
    /** Judul untuk [kode], opsional. */
    val kodeJudul: String? = null,
)
