/*
 * Writes a list snapshot of AppState.voucherBatches to prefs, or does nothing without prefs.
 */
package com.welnonex.mobile.ui

private suspend fun saveVoucherBatchesBlock() {
    AppState.prefs?.saveVoucherBatches(AppState.voucherBatches.toList())
}
