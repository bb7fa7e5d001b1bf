package com.welnonex.mobile.data

/** Jawaban GET /api/versi: versi, label tampilan (version_name), tautan APK dan catatan rilis. */
class UpdateInfo(val version: String, val label: String, val apkUrl: String, val notes: String)

/** Bandingkan versi bertitik per angka ("1.0.10" > "1.0.9"): >0 bila [a] lebih baru, <0 bila lebih lama. */
fun bandingkanVersi(a: String, b: String): Int {
    val x = a.split(".").map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
    val y = b.split(".").map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}
