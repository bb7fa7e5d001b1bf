/*
 * Groups Screen entries under a titled, icon-marked menu heading.
 */
package com.welnonex.mobile.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class MenuSection(
    val title: String,
    val icon: ImageVector,
    val items: List<Screen>
)
