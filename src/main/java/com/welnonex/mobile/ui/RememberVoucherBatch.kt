package com.welnonex.mobile.ui

/**
 * Saves a snapshot copy of all in-memory voucher batches; skipped when prefs is null.
 */
suspend fun rememberVoucherBatch() {
  AppState.prefs?.saveVoucherBatches(AppState.voucherBatches.toList())
}
