/*
 * Saves the given isolir template through AppState.prefs, doing nothing when prefs is null.
 */
package com.welnonex.mobile.ui

import com.welnonex.mobile.data.IsolirTemplate

private suspend fun saveIsolirTemplateBlock(template: IsolirTemplate) {
    AppState.prefs?.saveIsolirTemplate(template)
}
