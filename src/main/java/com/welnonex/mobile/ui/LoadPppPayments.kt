/*
 * Overwrites in-memory pppPayments with the first stored list; a null prefs leaves them empty.
 */
package com.welnonex.mobile.ui

import kotlinx.coroutines.flow.first

suspend fun loadPppPayments() {
  val saved = AppState.prefs?.pppPayments?.first().orEmpty()
  AppState.pppPayments.clear()
  AppState.pppPayments.addAll(saved)
}
