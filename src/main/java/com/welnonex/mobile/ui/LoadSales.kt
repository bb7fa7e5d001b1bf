/*
 * Replaces in-memory sales with the stored flow's first emission, or empties them without prefs.
 */
package com.welnonex.mobile.ui

import kotlinx.coroutines.flow.first

suspend fun loadSales() {
  val saved = AppState.prefs?.sales?.first().orEmpty()
  AppState.sales.clear()
  AppState.sales.addAll(saved)
}
