/*
 * Persists a toList() snapshot of AppState.fiberNodes through prefs, returning silently when prefs
 * is null.
 */
package com.welnonex.mobile.ui

suspend fun addFiberNode() {
    val p = AppState.prefs ?: return
    p.saveFiberNodes(AppState.fiberNodes.toList())
}
