/*
 * Checks the sync bundle's round trip through build and parse, its version gate, the merge of
 * incoming records into local ones, and SyncCrypto's pairing-code cipher. A merge takes local
 * sales, payments and batches plus an incoming SyncData, and returns the merged lists with counts
 * of new records.
 */
package com.welnonex.mobile.util

import com.welnonex.mobile.data.GeneratedVoucher
import com.welnonex.mobile.data.PppPaymentRecord
import com.welnonex.mobile.data.SaleRecord
import com.welnonex.mobile.data.VoucherBatchEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SyncPayloadTest {
    private val sale = SaleRecord("s1", "2025-03-01", "10:00:00", 1, "1JAM", 5000, 5000)
    private val pay = PppPaymentRecord("p1", "2025-03-02", "11:00:00", "budi", "10M", "2025-03", 150000)
    private val batch = VoucherBatchEntry("b1", 1_700_000_000_000, "pagi", "1JAM", "1h", 5000, "Rp",
        listOf(GeneratedVoucher("ab12", "ab12")))

    /**
     * Every merge test starts from one local sale, one payment and one batch, and the incoming
     * records are compared against these.
     */
    private fun merge(incoming: SyncData) = SyncPayload.merge(listOf(sale), listOf(pay), listOf(batch), incoming)

    @Test
    fun payloadSurvivesBuildAndParse() {
        val data = SyncData("Kasir 1", listOf(sale), listOf(pay), listOf(batch))
        assertEquals(data, SyncPayload.parse(SyncPayload.build(data)))
    }

    @Test
    fun otherPayloadVersionIsRejected() {
        val json = SyncPayload.build(SyncData("x", listOf(sale), emptyList(), emptyList()))
        // Changing the built JSON's "v" field from 1 to 2 makes parse return null rather than a
        // payload.
        assertNull(SyncPayload.parse(json.replace("\"v\":1", "\"v\":2")))
    }

    @Test
    fun sameRecordAgainIsSkipped() {
        val r = merge(SyncData("x", listOf(sale), listOf(pay), listOf(batch)))
        // Identical records add nothing, and the sales list stays the single local sale.
        assertEquals(0, r.totalBaru)
        assertEquals(listOf(sale), r.sales)
    }

    @Test
    fun sameIdWithOtherContentIsKeptUnderANewId() {
        val r = merge(SyncData("x", listOf(sale.copy(amount = 9000)), emptyList(), listOf(batch.copy(comment = "sore"))))
        // An incoming record with a known id but different content is kept under that id with
        // "#k2" added, ahead of the local record. One sale and one batch give totalBaru 2.
        assertEquals(listOf("s1#k2", "s1"), r.sales.map { it.id })
        assertEquals(listOf("b1#k2", "b1"), r.voucherBatches.map { it.id })
        assertEquals(2, r.totalBaru)
        // The same bundle once more finds its variants and adds nothing.
        val again = SyncPayload.merge(r.sales, r.pppPayments, r.voucherBatches,
            SyncData("x", listOf(sale.copy(amount = 9000)), emptyList(), listOf(batch.copy(comment = "sore"))))
        // Merging the same bundle into that result matches the "#k2" variants, so no third copy
        // appears.
        assertEquals(listOf("s1#k2", "s1"), again.sales.map { it.id })
        assertEquals(0, again.totalBaru)
    }

    @Test
    fun paymentForAnAlreadyPaidPeriodIsSkipped() {
        val again = pay.copy(id = "p9", date = "2025-03-05")
        val next = pay.copy(id = "p10", period = "2025-04")
        val r = merge(SyncData("x", emptyList(), listOf(again, next), emptyList()))
        // p9 repeats budi's 2025-03 period under another id and date, so it is dropped. p10, for
        // 2025-04, is new and goes first, which gives baruPayments 1.
        assertEquals(listOf("p10", "p1"), r.pppPayments.map { it.id })
        assertEquals(1, r.baruPayments)
    }

    @Test
    fun cipherOpensOnlyWithThePairingCode() {
        val kode = SyncCrypto.buatKode()
        val cipher = SyncCrypto.encrypt(kode, """{"halo":true}""")
        assertEquals("""{"halo":true}""", SyncCrypto.decrypt(kode, cipher))
        // This wrong code differs from the normalized pairing code only in its first character,
        // swapped between A and B, so one changed character must already make decrypt return null.
        val other = SyncCrypto.normalize(kode).let { (if (it[0] == 'A') "B" else "A") + it.drop(1) }
        assertNull(SyncCrypto.decrypt(other, cipher))
    }
}
