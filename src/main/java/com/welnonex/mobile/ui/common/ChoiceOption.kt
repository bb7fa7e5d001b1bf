/*
 * Immutable option record: a stable id, a display title, and a subtitle that is empty unless
 * given.
 */
package com.welnonex.mobile.ui.common

data class ChoiceOption(
    val id: String,
    val title: String,
    val subtitle: String = "",
)
