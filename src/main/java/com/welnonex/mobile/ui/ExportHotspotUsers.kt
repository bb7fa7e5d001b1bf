/*
 * Fetches the hotspot user list as CSV text for the given session, clears the busy flag, then
 * hands the text to a system share chooser.
 */
package com.welnonex.mobile.ui

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import com.welnonex.mobile.data.WelnonexRepository
import com.welnonex.mobile.data.RouterSession

internal suspend fun exportHotspotUsers(
    session: RouterSession,
    context: Context,
    busy: MutableState<Boolean>,
) {
    val csv = WelnonexRepository.exportUsersCsv(session)
    busy.value = false
    // The CSV travels as plain text in the text extra, and the subject only suggests a file name
    // to the receiving app.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_TEXT, csv)
        putExtra(Intent.EXTRA_SUBJECT, "hotspot-users.csv")
    }
    context.startActivity(Intent.createChooser(intent, "Export hotspot users"))
}
