/*
 * Groups a sender string with lists of sale, PppPaymentRecord and voucher batch records as one
 * value.
 */
package com.welnonex.mobile.util

import com.welnonex.mobile.data.PppPaymentRecord
import com.welnonex.mobile.data.SaleRecord
import com.welnonex.mobile.data.VoucherBatchEntry

data class SyncData(
    val sender: String,
    val sales: List<SaleRecord>,
    val pppPayments: List<PppPaymentRecord>,
    val voucherBatches: List<VoucherBatchEntry>
)
