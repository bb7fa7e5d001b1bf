package com.welnonex.mobile.ui

/**
 * Saves a copy of the entire current fiberNodes list; skipped when prefs is null.
 */
suspend fun removeFiberNode() {
  AppState.prefs?.saveFiberNodes(AppState.fiberNodes.toList())
}
