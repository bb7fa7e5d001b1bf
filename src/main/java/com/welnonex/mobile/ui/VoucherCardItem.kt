/*
 * Wraps VoucherCardContent in a full-width card with a transparent background, no elevation and no
 * border, so the card adds only its large shape and width. It is declared as an invoke extension
 * on LazyItemScope, so it can only be called from inside a lazy list item.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.welnonex.mobile.data.GeneratedVoucher
import com.welnonex.mobile.data.RouterSession

/** Kartu transparan tanpa elevasi yang membungkus isi voucher hasil generate. */
internal class VoucherCardItem(
    private val session: RouterSession?,
    private val vouchers: List<GeneratedVoucher>,
    private val profileInfo: Pair<String, String>?,
    private val price: Int,
    private val currency: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = Color.Transparent),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = null,
        ) {
            // The session, vouchers, profile pair, price and currency pass to the content exactly
            // as received.
            VoucherCardContent(session, vouchers, profileInfo, price, currency)
        }
    }
}
