/*
 * Writes a list snapshot of AppState.pppPayments to prefs, or does nothing when prefs is null.
 */
package com.welnonex.mobile.ui

private suspend fun savePppPaymentsBlock() {
    AppState.prefs?.savePppPayments(AppState.pppPayments.toList())
}
