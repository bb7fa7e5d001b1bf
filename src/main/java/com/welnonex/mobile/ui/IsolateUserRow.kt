package com.welnonex.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welnonex.mobile.data.PppSecret

@Composable
private fun ColumnScope.IsolateUserRow(
    u: PppSecret,
    pickedUser: MutableState<PppSecret?>,
) {
    // A blank profile is shown as "default", e.g. "alice  (default)". Only the label changes; the
    // stored profile stays blank.
    Text(
        "${u.name}  (${u.profile.ifBlank { "default" }})",
        modifier = Modifier
            .clickable { pickedUser.value = u }
            .padding(10.dp),
        fontSize = 13.sp
    )
}
