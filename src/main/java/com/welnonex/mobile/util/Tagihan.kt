package com.welnonex.mobile.util

import com.welnonex.mobile.data.PppSecret
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Logika murni komputasi tagihan PPP, tanpa ketergantungan Android.
 */
object Tagihan {
    /** Jumlah hari setelah tanggal jatuh tempo sebelum dianggap terlambat. */
    const val TENGGANG_HARI = 3
    /** Format periode bulanan, "yyyy-MM". */
    private val BULAN_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM", Locale.US)

    /** Periode bulan untuk [now], format "yyyy-MM". */
    fun bulanIni(now: LocalDate = LocalDate.now()): String = BULAN_FMT.format(now)

    /**
     * Status tagihan satu pelanggan dari status bayar dan tanggal jatuh tempo (dueDay).
     * [tenggang] = jumlah hari setelah jatuh tempo; lewat dari itu → TERLAMBAT.
     */
    fun status(sudahBayar: Boolean, dueDay: Int?, now: LocalDate, tenggang: Int = TENGGANG_HARI): StatusTagihan = when {
        // Order matters: a paid customer is LUNAS even with no due day, and the late check must
        // come before the grace check. Example with dueDay 10, tenggang 3: day 10 or earlier is
        // BELUM_JATUH_TEMPO, days 11–13 TENGGANG, day 14 onward TERLAMBAT.
        sudahBayar -> StatusTagihan.LUNAS
        dueDay == null -> StatusTagihan.TANGGAL_BELUM_DIATUR
        now.dayOfMonth > dueDay + tenggang -> StatusTagihan.TERLAMBAT
        now.dayOfMonth > dueDay -> StatusTagihan.TENGGANG
        else -> StatusTagihan.BELUM_JATUH_TEMPO
    }

    /** Susun baris tagihan satu secret; harga dari tag secret, kalau kosong pakai harga profile. */
    fun baris(
        secret: PppSecret, hargaProfile: Int, onlineNames: Set<String>, now: LocalDate, tenggang: Int = TENGGANG_HARI,
    ): TagihanPelanggan {
        val due = TagSecret.dueDay(secret.comment)
        // A tag price of zero or less falls back to the profile price.
        val harga = TagSecret.price(secret.comment).takeIf { it > 0 } ?: hargaProfile
        // Counts as paid only when the tagged period equals the current "yyyy-MM" exactly, so a
        // payment recorded for an earlier month leaves the row unpaid.
        val lunas = TagSecret.paidPeriod(secret.comment) == bulanIni(now)
        return TagihanPelanggan(
            secret = secret,
            harga = harga,
            dueDay = due,
            paidPeriod = TagSecret.paidPeriod(secret.comment),
            terisolir = TagSecret.isolir(secret),
            online = secret.name in onlineNames,
            status = status(lunas, due, now, tenggang),
            sisaHari = if (due != null) due - now.dayOfMonth else 0,
        )
    }

    /**
     * Ringkasan tagihan bulan [bulan] dari daftar baris tagihan: jumlah per status, total
     * tagihan, yang sudah masuk, kekurangan, dan pelanggan yang jatuh tempo hari ini.
     */
    fun ringkasan(
        items: List<TagihanPelanggan>, nonaktif: Int, bulan: String, now: LocalDate = LocalDate.now(),
        diperbarui: Long = System.currentTimeMillis(),
    ): TagihanRingkasan {
        val total = items.size
        val lunas = items.count { it.status == StatusTagihan.LUNAS }
        val belum = total - lunas
        val terlambat = items.count { it.status == StatusTagihan.TERLAMBAT }
        val belumDiatur = items.count { it.status == StatusTagihan.TANGGAL_BELUM_DIATUR }
        val isolir = items.count { it.terisolir }
        // Rows priced zero or less add nothing to the totals and are counted in tanpaHarga
        // instead.
        val pendapatan = items.filter { it.harga > 0 }.sumOf { it.harga }
        val sudah = items.filter { it.status == StatusTagihan.LUNAS && it.harga > 0 }.sumOf { it.harga }
        val kurang = (pendapatan - sudah).coerceAtLeast(0)
        val tanpaHarga = items.count { it.harga <= 0 }
        val jatuhTempo = items
            .filter { it.dueDay == now.dayOfMonth && it.status != StatusTagihan.LUNAS }
            .map { it.nama }.sorted()
        return TagihanRingkasan(bulan, total, lunas, belum, terlambat, isolir, nonaktif,
            pendapatan, sudah, kurang, tanpaHarga, belumDiatur, jatuhTempo, diperbarui)
    }

    /**
     * Urutkan baris: terlambat, tenggang, belum jatuh tempo, tanggal belum diatur, lalu lunas;
     * berikutnya menurut sisa hari dan nama.
     */
    fun urutkanPrioritas(items: List<TagihanPelanggan>): List<TagihanPelanggan> {
        val rank = mapOf(
            StatusTagihan.TERLAMBAT to 0, StatusTagihan.TENGGANG to 1,
            StatusTagihan.BELUM_JATUH_TEMPO to 2, StatusTagihan.TANGGAL_BELUM_DIATUR to 3,
            StatusTagihan.LUNAS to 4,
        )
        // Unknown statuses rank 9, after LUNAS. Within a status, smaller sisaHari comes first, so
        // the most overdue lead, and names break ties case-insensitively.
        return items.sortedWith(compareBy({ rank[it.status] ?: 9 }, { it.sisaHari }, { it.nama.lowercase() }))
    }
}
