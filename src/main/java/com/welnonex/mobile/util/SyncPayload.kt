package com.welnonex.mobile.util

import com.welnonex.mobile.data.PppPaymentRecord
import com.welnonex.mobile.data.SaleRecord
import com.welnonex.mobile.data.VoucherBatchEntry
import org.json.JSONArray
import org.json.JSONObject

/** Susunan (payload) sync massal antar-HP offline (versi 1).
 *  Murni transformasi struktur + penggabungan sadar identitas — tanpa Android. */
object SyncPayload {
    const val VERSI = 1

    /** Perkiraan epoch (ms) sebuah rekaman dari tanggal+waktunya; 0 bila tak terbaca. */
    fun epochSale(r: SaleRecord): Long = epochOf(r.date, r.time)
    fun epochPay(r: PppPaymentRecord): Long = epochOf(r.date, r.time)

    /** Rekaman lolos kalau tidak ada filter (since≤0), epochnya ≥ since,
     *  atau epoch tak terbaca. */
    fun masihBaru(epoch: Long, since: Long): Boolean =
        since <= 0L || epoch <= 0L || epoch >= since

    private fun epochOf(date: String, time: String): Long =
        try {
            // Waktu kosong dianggap tengah malam, jadi rekaman yang hanya punya tanggal tetap
            // terbaca.
            val t = if (time.isBlank()) "00:00:00" else time
            // Format dibuat baru di setiap panggilan karena SimpleDateFormat tidak thread-safe.
            // Zona waktu mengikuti bawaan perangkat.
            java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                .parse("$date $t")?.time ?: 0L
        } catch (e: Exception) {
            0L
        }

    /** Serialisasi ke JSON. */
    fun build(data: SyncData): String {
        val sales = JSONArray().apply {
            data.sales.forEach { r ->
                put(JSONObject().apply {
                    put("id", r.id); put("date", r.date); put("time", r.time)
                    put("qty", r.qty); put("profile", r.profile)
                    put("priceEach", r.priceEach); put("amount", r.amount); put("note", r.note)
                })
            }
        }
        val payments = JSONArray().apply {
            data.pppPayments.forEach { r ->
                put(JSONObject().apply {
                    put("id", r.id); put("date", r.date); put("time", r.time)
                    put("customer", r.customer); put("profile", r.profile); put("period", r.period)
                    put("amount", r.amount); put("note", r.note); put("fromRouter", r.fromRouter)
                })
            }
        }
        val batches = JSONArray().apply {
            data.voucherBatches.forEach { b ->
                put(JSONObject().apply {
                    put("id", b.id); put("createdAt", b.createdAt); put("comment", b.comment)
                    put("profileName", b.profileName); put("validity", b.validity); put("price", b.price)
                    put("currency", b.currency)
                    put("vouchers", JSONArray().apply {
                        b.vouchers.forEach { v ->
                            put(JSONObject().apply {
                                put("username", v.username); put("password", v.password)
                            })
                        }
                    })
                })
            }
        }
        return JSONObject().apply {
            put("v", VERSI)
            put("dari", data.sender)
            // ts adalah waktu pembuatan payload dan tidak dibaca kembali oleh parse.
            put("ts", System.currentTimeMillis())
            put("sales", sales)
            put("pppPayments", payments)
            put("batches", batches)
        }.toString()
    }

    fun parse(json: String): SyncData? = try {
        val o = JSONObject(json)
        // Versi yang hilang dibaca optInt sebagai 0, sehingga payload tanpa "v" juga ditolak.
        if (o.optInt("v") != VERSI) null
        else SyncData(
            sender = o.optString("dari"),
            sales = o.optJSONArray("sales")?.let { a ->
                (0 until a.length()).map { i ->
                    val x = a.getJSONObject(i)
                    SaleRecord(
                        x.optString("id"), x.optString("date"), x.optString("time"),
                        x.optInt("qty"), x.optString("profile"), x.optInt("priceEach"),
                        x.optInt("amount"), x.optString("note")
                    )
                }
            } ?: emptyList(),
            pppPayments = o.optJSONArray("pppPayments")?.let { a ->
                (0 until a.length()).map { i ->
                    val x = a.getJSONObject(i)
                    PppPaymentRecord(
                        x.optString("id"), x.optString("date"), x.optString("time"),
                        x.optString("customer"), x.optString("profile"), x.optString("period"),
                        x.optInt("amount"), x.optString("note"), x.optBoolean("fromRouter", false)
                    )
                }
            } ?: emptyList(),
            voucherBatches = o.optJSONArray("batches")?.let { a ->
                (0 until a.length()).map { i -> VoucherBatchEntry.from(a.getJSONObject(i)) }
            } ?: emptyList()
        )
    } catch (e: Exception) {
        // JSON rusak, atau elemen larik yang bukan objek, menggagalkan seluruh payload. Hasilnya
        // null, bukan data sebagian.
        null
    }

    /** Gabung bawaan tetap dengan data masuk.
     *  - ID sama + isi sama → dedup (sudah ada).
     *  - ID sama + isi BEDA → bukan duplikat; rekaman masuk diberi ID varian tajam
     *    (tidak menimpa yang lama).
     *  - Pembayaran: jurus pengaman berdasar pelanggan+periode — tagihan yang sama
     *    di-skip agar tidak dobel. Rekap Penjualan tidak dedup semantik begitu, jadi
     *    bergantung pada dedup+ID-varian. */
    fun merge(
        sales: List<SaleRecord>,
        pppPayments: List<PppPaymentRecord>,
        voucherBatches: List<VoucherBatchEntry>,
        incoming: SyncData
    ): MergeResult {
        val (salesBaru, nSales) = gabung(
            sales, incoming.sales, { it.id }, { a, b -> a == b },
            { r, n -> r.copy(id = r.id + "#k" + n) }
        )
        val (payBaru, nPay) = gabung(
            pppPayments, incoming.pppPayments, { it.id }, { a, b -> a == b },
            { r, n -> r.copy(id = r.id + "#k" + n) },
            duplikatLain = { baru, ada -> ada.any { it.customer == baru.customer && it.period == baru.period } }
        )
        val (batchBaru, nBatch) = gabung(
            voucherBatches, incoming.voucherBatches, { it.id }, { a, b -> a == b },
            { b, n -> b.copy(id = b.id + "#k" + n) }
        )
        return MergeResult(salesBaru, payBaru, batchBaru, nSales, nPay, nBatch)
    }

    private fun <T> gabung(
        lama: List<T>,
        masuk: List<T>,
        id: (T) -> String,
        sama: (T, T) -> Boolean,
        suffix: (T, Int) -> T,
        duplikatLain: ((T, List<T>) -> Boolean)? = null
    ): Pair<List<T>, Int> {
        // Bila tidak ada yang masuk, daftar lama dikembalikan apa adanya tanpa disalin.
        if (masuk.isEmpty()) return lama to 0
        val hasil = lama.toMutableList()
        // ID varian yang baru dibuat ikut dicatat, sehingga dua rekaman masuk dengan ID yang sama
        // tidak mendapat sufiks yang sama.
        val idAda = lama.map(id).toMutableSet() // ID terpakai (cegah tabrak varian)
        var baru = 0
        for (r0 in masuk) {
            // Pembayaran dengan customer dan period yang sudah ada dibuang lebih dulu, termasuk
            // yang ID-nya baru. Pengecekan ini juga memakai rekaman yang baru ditambahkan dari
            // masuk.
            if (duplikatLain?.invoke(r0, hasil) == true) continue
            // Rekaman yang sudah berupa varian menyimpan ID bersufiks #kN; r0 dengan isi sama
            // seperti varian itu (bila diberi sufiks yang sama) juga dianggap sudah ada, jadi
            // kiriman ulang tidak menambah varian baru.
            val ketemu = hasil.filter { id(it) == id(r0) }
            val varianSama = hasil.any { v ->
                id(v).startsWith(id(r0) + "#k") && sama(v, suffix(r0, id(v).substringAfterLast("#k").toIntOrNull() ?: 0))
            }
            if (varianSama) continue
            if (ketemu.isEmpty()) {
                // Rekaman baru disisipkan di depan, sehingga hasil berurutan dari yang terbaru dan
                // masuk berakhir dalam urutan terbalik.
                hasil.add(0, r0); idAda.add(id(r0)); baru++
            } else if (ketemu.none { sama(it, r0) }) {
                // ID sama tapi isi beda → varian tajam, tidak menimpa yang lama
                var k = 2
                // Varian berikut memakai #k2, #k3, dan seterusnya sampai nama yang belum terpakai,
                // jadi ID "a" yang sudah punya a#k2 menghasilkan a#k3.
                while (idAda.contains(id(r0) + "#k" + k)) k++
                val r = suffix(r0, k)
                hasil.add(0, r); idAda.add(id(r)); baru++
            }
        }
        // Angka kedua hanya menghitung rekaman yang benar-benar ditambahkan. Rekaman yang dedup
        // atau di-skip tidak dihitung.
        return hasil to baru
    }
}
