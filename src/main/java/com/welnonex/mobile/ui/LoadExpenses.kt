/*
 * Replaces in-memory expenses with the first stored list, emptying them when prefs is null.
 */
package com.welnonex.mobile.ui

import kotlinx.coroutines.flow.first

suspend fun loadExpenses() {
  val saved = AppState.prefs?.expenses?.first().orEmpty()
  AppState.expenses.clear()
  AppState.expenses.addAll(saved)
}
