package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MismatchText(mismatch: String?) {
    // With no mismatch text a general version notice is shown instead, in neutral colour.
    val msg = mismatch ?: "File .backup hanya cocok untuk RouterOS versi yang sama (6.x ↔ 6.x, 7.x ↔ 7.x). Backup dari ROS 7 tidak bisa dimuat di ROS 6, dan sebaliknya."
    // Only a real mismatch message gets the error-container colour.
    val warn = mismatch != null
    Text(
        msg,
        Modifier.padding(10.dp),
        color = if (warn) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
    )
}
