package com.welnonex.mobile.ui

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.welnonex.mobile.R

/**
 * Each field reads from and writes straight into the caller's MutableState, so edits are visible
 * to the caller without a save step. Values are stored exactly as typed, with no trimming or
 * validation here.
 */
@Composable
private fun EditPppProfileFields(
    name: MutableState<String>,
    local: MutableState<String>,
    remote: MutableState<String>,
    rate: MutableState<String>,
    comment: MutableState<String>,
) {
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it },
        label = { Text(stringResource(R.string.ppp_profile_field_name)) }
    )
    OutlinedTextField(
        value = local.value,
        onValueChange = { local.value = it },
        label = { Text(stringResource(R.string.ppp_profile_field_local)) }
    )
    OutlinedTextField(
        value = remote.value,
        onValueChange = { remote.value = it },
        label = { Text(stringResource(R.string.ppp_profile_field_remote)) }
    )
    OutlinedTextField(
        value = rate.value,
        onValueChange = { rate.value = it },
        label = { Text(stringResource(R.string.ppp_profile_field_rate)) }
    )
    // The comment field uses the PPP table's column label rather than a profile-specific field
    // string.
    OutlinedTextField(
        value = comment.value,
        onValueChange = { comment.value = it },
        label = { Text(stringResource(R.string.ppp_col_comment)) }
    )
}
