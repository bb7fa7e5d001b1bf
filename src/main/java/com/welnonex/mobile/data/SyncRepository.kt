package com.welnonex.mobile.data

import android.content.Context

import com.welnonex.mobile.ui.AppState
import com.welnonex.mobile.util.SyncCrypto
import com.welnonex.mobile.util.SyncNotifier
import com.welnonex.mobile.util.SyncPayload
import com.welnonex.mobile.util.SyncData

import kotlinx.coroutines.flow.first

/**
 * Logika HP-kasir ↔ HP-pemilik. Satu arah: kasir KIRIM (push), pemilik TARIK (pull).
 *
 *  - Kasir : [hubungkan] → [kirimSekarang]
 *  - Pemilik: [buatKodePairing] → [tarikSekarang]
 * Isi payload dienkripsi (lihat SyncCrypto) sebelum dikirim ke relay.
 */
object SyncRepository {

    // Saat mengirim, mundur 1 jam dari waktu terakhir kirim supaya entri di batas waktu tidak terlewat.
    private const val GRACE_MS = 60L * 60 * 1000

    // Jumlah batch voucher maksimal per pesan terenkripsi.
    private const val CHUNK_BATCH = 10

    // Jumlah penjualan dan jumlah lunas-PPP maksimal per pesan terenkripsi.
    private const val CHUNK_RECORD = 50

    // === Pemilik ===

    /** Pemilik aktifkan mode sinkron: buat kode baru, reset penanda seq, izinkan terima otomatis,
     *  lalu kirim satu "ping" ke relay. Selalu mengembalikan sukses (server boleh belum bisa
     *  dihubungi — kode tetap dibuat). */
    suspend fun buatKodePairing(context: Context): Pair<Boolean, String> {
        val prefs = Prefs(context)
        val kode = SyncCrypto.buatKode()
        prefs.saveSyncKode(kode)
        // A new code means a new channel, so the read marker starts again from zero.
        prefs.saveSyncLastSeq(0)
        // Terima otomatis aktif secara default.
        prefs.saveSyncAutoTerima(true)
        val channel = SyncCrypto.channelId(kode)
        val dummy = SyncCrypto.encrypt(kode, """{"halo":true}""")
        // The result of the send only changes the message; the code is kept whether or not the
        // relay could be reached.
        val seq = SyncClient.kirim(channel, dummy)
        return if (seq != null) {
            true to "Kode pairing siap. Berikan ke HP kasir."
        } else {
            true to "Kode pairing dibuat (server belum bisa dihubungi — kasir tetap bisa pairing nanti saat ada internet)."
        }
    }

    suspend fun matikanPairing(context: Context) {
        // Cukup hapus kode lokal.
        Prefs(context).saveSyncKode("")
    }

    // === Kasir ===

    /** Kasir pairing: kode disalin dari pemilik. Lalu ping untuk konfirmasi terhubung. */
    suspend fun hubungkan(context: Context, kodeInput: String): Pair<Boolean, String> {
        val kode = SyncCrypto.normalize(kodeInput)
        if (!SyncCrypto.kodeLengkap(kode)) {
            return false to "Kode harus 16 karakter (4 grup), mis. K7QM-2P9X-4TRB-8WZD."
        }
        val prefs = Prefs(context)
        val channel = SyncCrypto.channelId(kode)
        val pesan = SyncClient.ambil(channel, 0)
            ?: return false to "Tidak bisa menghubungi server. Periksa internet, lalu coba lagi."

        // Bila relay sudah punya pesan ping, pakai seq-nya; kirim ping baru hanya bila belum ada.
        val sudahAda = pesan.firstOrNull { SyncCrypto.decrypt(kode, it.cipher)?.contains("\"halo\"") == true }
        val seqBaru = sudahAda?.seq ?: run {
            val dummy = SyncCrypto.encrypt(kode, """{"halo":true}""")
            SyncClient.kirim(channel, dummy)
                ?: return false to "Server menolak. Coba lagi sebentar lagi."
        }
        prefs.saveSyncKode(kode)
        // Tandai sudah dibaca sampai pesan ping ini.
        prefs.saveSyncLastSeq(seqBaru)
        return true to "Terhubung ke HP pemilik."
    }

    suspend fun putuskan(context: Context) {
        Prefs(context).saveSyncKode("")
    }

    /** Kirim data baru ke relay, dibagi menjadi beberapa paket terenkripsi. Tiap paket memuat
     *  potongan penjualan, lunas-PPP, dan batch voucher sekaligus. */
    suspend fun kirimSekarang(context: Context): Pair<Boolean, String> {
        val prefs = Prefs(context)
        val kode = prefs.syncKode.first()
        if (kode.isBlank()) return false to "Belum terhubung ke HP pemilik."
        val channel = SyncCrypto.channelId(kode)

        val sejak = prefs.syncPushTs.first()
        // With a previous push at T, only entries newer than T minus one hour are sent, so some
        // entries are sent twice; merge on the owner side decides which ones are new. Zero means
        // nothing has been sent yet, so everything is sent.
        val sejakEff = if (sejak > 0) sejak - GRACE_MS else 0L

        // Hanya entri yang masih baru dibanding waktu kirim terakhir (dikurangi GRACE_MS).
        val penjualan = prefs.sales.first()
            .filter { SyncPayload.masihBaru(SyncPayload.epochSale(it), sejakEff) }
        val lunasPpp = prefs.pppPayments.first()
            .filter { SyncPayload.masihBaru(SyncPayload.epochPay(it), sejakEff) }
        val batch = prefs.voucherBatches.first()
            .filter { SyncPayload.masihBaru(it.createdAt, sejakEff) }

        // When there is nothing to send, only the last-send time is updated; syncPushTs stays as
        // it was, so the time window does not move forward.
        if (penjualan.isEmpty() && lunasPpp.isEmpty() && batch.isEmpty()) {
            prefs.saveSyncLastKirim(System.currentTimeMillis())
            return true to "Tidak ada data baru untuk dikirim."
        }
        val pengirim = AppState.currentUser?.nama?.takeIf { it.isNotBlank() } ?: "Kasir"

        // Jumlah paket = potongan terbanyak di antara ketiga tipe (minimal 1).
        val totalBlob = maxOf(
            (penjualan.size + CHUNK_RECORD - 1) / CHUNK_RECORD,
            (lunasPpp.size + CHUNK_RECORD - 1) / CHUNK_RECORD,
            (batch.size + CHUNK_BATCH - 1) / CHUNK_BATCH,
            1,
        )
        // Tiap paket dienkripsi + dikirim sendiri; berhenti bila server/jaringan menolak.
        for (i in 0 until totalBlob) {
            // Packet i takes slice i of each type; a type with fewer slices adds an empty list to
            // the later packets.
            val data = SyncData(
                pengirim,
                penjualan.drop(i * CHUNK_RECORD).take(CHUNK_RECORD),
                lunasPpp.drop(i * CHUNK_RECORD).take(CHUNK_RECORD),
                batch.drop(i * CHUNK_BATCH).take(CHUNK_BATCH),
            )
            val cipher = SyncCrypto.encrypt(kode, SyncPayload.build(data))
            SyncClient.kirim(channel, cipher)
                ?: return false to "Gagal mengirim ke server ($i dari $totalBlob paket). Akan dicoba lagi otomatis."
        }

        // The push timestamp moves forward only after every packet went through; if any send
        // fails, the next run starts from the old time and sends the whole set again.
        val skrg = System.currentTimeMillis()
        prefs.saveSyncPushTs(skrg)
        prefs.saveSyncLastKirim(skrg)
        val bagian = buildList {
            if (penjualan.isNotEmpty()) add("${penjualan.size} penjualan")
            if (lunasPpp.isNotEmpty()) add("${lunasPpp.size} lunas PPP")
            if (batch.isNotEmpty()) add("${batch.size} batch voucher")
        }
        return true to "Terkirim ke HP pemilik: ${bagian.joinToString(", ")}."
    }

    // === Pemilik ===

    /** Ambil data relay yang belum dibaca, gabung ke laporan, kabari. */
    suspend fun tarikSekarang(context: Context): Pair<Boolean, String> {
        val prefs = Prefs(context)
        val kode = prefs.syncKode.first()
        if (kode.isBlank()) return false to "Pairing belum dibuat."
        val channel = SyncCrypto.channelId(kode)
        val sejak = prefs.syncLastSeq.first()

        val pesan = SyncClient.ambil(channel, sejak)
            ?: return false to "Tidak bisa menghubungi server. Akan dicoba lagi."

        // Gabung ke data yang sudah ada, lalu simpan satu kali.
        var sales = prefs.sales.first()
        var payments = prefs.pppPayments.first()
        var batches = prefs.voucherBatches.first()
        var totalSales = 0
        var totalPay = 0
        var totalBatch = 0
        // Bergabung per pesan. maxSeq ikut naik juga untuk pesan yang tidak bisa dibuka atau dibaca.
        var maxSeq = sejak
        // Every message read lifts maxSeq, including ones that fail to decrypt or parse, so a bad
        // message is skipped for good instead of blocking every later pull.
        for (p in pesan) {
            if (p.seq > maxSeq) maxSeq = p.seq
            val teks = SyncCrypto.decrypt(kode, p.cipher) ?: continue  // dienkripsi kode lain / korup
            val data = SyncPayload.parse(teks) ?: continue
            val r = SyncPayload.merge(sales, payments, batches, data)
            sales = r.sales
            payments = r.pppPayments
            batches = r.voucherBatches
            totalSales += r.baruSales
            totalPay += r.baruPayments
            totalBatch += r.baruBatches
        }
        val masuk = totalSales + totalPay + totalBatch
        // Saving happens only when something new was merged, so an empty pull writes nothing.
        if (masuk > 0) {
            prefs.saveSales(sales)
            prefs.savePppPayments(payments)
            prefs.saveVoucherBatches(batches)
        }
        // Naikkan penanda "sudah dibaca" ke seq tertinggi yang diterima, lalu akui ke server.
        prefs.saveSyncLastSeq(maxSeq)
        SyncClient.ack(channel, maxSeq)

        // Muat ulang tampilan agar data baru muncul di laporan tanpa perlu restart aplikasi.
        if (AppState.ready) {
            AppState.loadSales(context)
            AppState.loadPppPayments(context)
            AppState.loadVoucherBatches(context)
        }

        // An empty pull returns before the receive time, the summary and the notification, so
        // those always describe the last pull that brought in data.
        if (masuk == 0) return true to "Belum ada catatan baru dari kasir."

        val skrg = System.currentTimeMillis()
        prefs.saveSyncLastTerima(skrg)

        val ringkas = buildList {
            if (totalSales > 0) add("$totalSales penjualan")
            if (totalPay > 0) add("$totalPay lunas PPP")
            if (totalBatch > 0) add("$totalBatch batch voucher")
        }.joinToString(", ")
        prefs.saveSyncRingkas(ringkas)
        SyncNotifier.kabari(
            context,
            "Data kasir masuk",
            "$ringkas — sudah digabung ke laporan.",
        )
        return true to "Data kasir masuk: $ringkas."
    }
}
