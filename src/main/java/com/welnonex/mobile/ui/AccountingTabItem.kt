/*
 * Maps an integer tab state onto a two-option selector. A value of 0 shows as "lr" and any other
 * value as "kas". Choosing "lr" writes 0, and any other choice writes 1.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welnonex.mobile.ui.common.ChoiceOption
import com.welnonex.mobile.ui.common.ChoiceSelector

@Composable
internal fun AccountingTabItem(tab: MutableState<Int>) {
    ChoiceSelector(
        "Jenis laporan",
        listOf(ChoiceOption("lr", "Laba Rugi", "Pendapatan − beban"), ChoiceOption("kas", "Buku Kas", "Mutasi kas + saldo")),
        if (tab.value == 0) "lr" else "kas",
        { tab.value = if (it == "lr") 0 else 1 },
    )
}
