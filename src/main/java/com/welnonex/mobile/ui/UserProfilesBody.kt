/*
 * Renders the user profile screen from shared Compose state: a centred message when there are no
 * profiles, otherwise a lazy column with a header, an optional legacy date script warning and one
 * row per profile. Reading profiles by delegation recomposes the body when the list changes, while
 * monitors and deleting are only handed to the child composables.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.UserProfile

/**
 * Body daftar user profile.
 * Header + peringatan skrip tanggal lama + daftar profil.
 */
@Composable
fun UserProfilesBody(
    pad: PaddingValues,
    session: RouterSession,
    profiles: MutableState<List<UserProfile>>,
    monitors: MutableState<Map<String, Boolean>>,
    deleting: MutableState<UserProfile?>
) {
    val items by profiles
    // The empty branch does not apply pad, so the message is centred in the full area.
    if (items.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                "Belum ada user profile.\nTekan Tambah untuk membuat.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        return
    }
    LazyColumn(
        Modifier
            .fillMaxSize()
            .padding(pad)
            .padding(horizontal = 14.dp),
        contentPadding = PaddingValues(top = 6.dp, bottom = 88.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { UserProfilesHeader(profiles, monitors) }
        if (items.any { it.legacyDateScript }) item { LegacyDateWarning(profiles) }
        // Rows are keyed by profile id, so each row's state follows its profile on removal or
        // reorder; ids must be unique, as LazyColumn rejects duplicate keys.
        items(items, key = { it.id }) { p ->
            UserProfileItem(p, session, monitors, deleting)
        }
    }
}
