/*
 * Persists the auto-update flag in Prefs; nothing is scheduled here.
 */
package com.welnonex.mobile.ui

import android.content.Context

import com.welnonex.mobile.data.Prefs

suspend fun simpanAutoUpdateAction(context: Context, on: Boolean) {
    Prefs(context).saveAutoUpdate(on)
}
