/*
 * Writes a list snapshot of AppState.sales to prefs, or does nothing when prefs is null.
 */
package com.welnonex.mobile.ui

private suspend fun saveSalesBlock() {
    AppState.prefs?.saveSales(AppState.sales.toList())
}
