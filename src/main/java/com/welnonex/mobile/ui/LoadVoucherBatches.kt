/*
 * Replaces in-memory voucher batches with the first stored list; a null prefs leaves them empty.
 */
package com.welnonex.mobile.ui

import kotlinx.coroutines.flow.first

suspend fun loadVoucherBatches() {
  val saved = AppState.prefs?.voucherBatches?.first().orEmpty()
  AppState.voucherBatches.clear()
  AppState.voucherBatches.addAll(saved)
}
