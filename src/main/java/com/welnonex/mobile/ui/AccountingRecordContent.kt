package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welnonex.mobile.data.ExpenseRecord
import com.welnonex.mobile.ui.theme.DangerRed
import com.welnonex.mobile.util.Accounts

// Card body for one expense record: account, date/time with optional description, amount and an action button.
@Composable fun ColumnScope.AccountingRecordContent(r: ExpenseRecord, currency: String) { Row(Modifier.padding(11.dp), Arrangement.Start, Alignment.CenterVertically) { Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(Accounts.name(r.account), fontWeight = FontWeight.Bold, fontSize = 12.5.sp); Text(r.date + " " + r.time.take(5) + if (r.description.isBlank()) "" else " · " + r.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp) }; Text(money(currency, r.amount), fontWeight = FontWeight.Bold, color = DangerRed, fontSize = 12.5.sp); IconButton(onClick = remember(r) { RemoveExpenseAction(r) }, content = { Icon(Icons.Default.Delete, contentDescription = null) }) } }
