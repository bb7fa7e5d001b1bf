package com.welnonex.mobile.util

import com.welnonex.mobile.data.PppPaymentRecord
import com.welnonex.mobile.data.SaleRecord
import com.welnonex.mobile.data.VoucherBatchEntry

/**
 * Hasil gabung cadangan.
 *
 * @property sales Penjualan sesudah gabung
 * @property pppPayments Bayar PPP sesudah gabung
 * @property voucherBatches Metadata batch voucher sesudah gabung
 * @property baruSales Jumlah baris sales baru dari cadangan
 * @property baruPayments Jumlah pembayaran PPP baru dari cadangan
 * @property baruBatches Jumlah entri log batch baru dari cadangan
 */
data class MergeResult(
    val sales: List<SaleRecord>,
    val pppPayments: List<PppPaymentRecord>,
    val voucherBatches: List<VoucherBatchEntry>,
    val baruSales: Int,
    val baruPayments: Int,
    val baruBatches: Int,
) {
    /** Total entitas baru dari cadangan. */
    val totalBaru: Int get() = baruSales + baruPayments + baruBatches
}
