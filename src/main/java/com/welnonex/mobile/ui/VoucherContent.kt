/*
 * Draws the printable content of one voucher card with Compose: a bold header row built from
 * VoucherA4Layout helpers, a thick black divider, then either one code box or separate User and
 * Pass boxes, and finally an optional bordered metadata box. The single flag alone decides whether
 * the password appears at all. Colors are fixed black or grey rather than theme colors, while some
 * text sizes come from MaterialTheme typography.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welnonex.mobile.util.VoucherA4Layout
import com.welnonex.mobile.util.VoucherPrintData

/**
 * Blok isi kartu voucher.
 *
 * @param single true bila voucher single-value; kode voucher ditampilkan dalam satu kotak
 * @param data username/password yang akan ditampilkan
 * @param meta teks metadata; tidak ditampilkan bila kosong
 */
@Composable
fun VoucherContent(single: Boolean, data: VoucherPrintData, meta: String) {
    // This grey is used only for the code label in single mode. Every other text on the card is
    // black.
    val top = Color(0xFF616161)          // #616161 label

    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ----- Header: base + batch -----
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = VoucherA4Layout.headerBase(data),
                color = Color.Black,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            // This weighted spacer takes all the width left after both texts are measured. That
            // keeps the base text at the left edge and pushes the batch tag to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                text = VoucherA4Layout.batchTag(data),
                color = Color.Black,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Spacer(Modifier.height(6.dp))
        // This is a full-width black bar, 2dp high, that acts as a divider under the header.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(Color.Black),
        )
        Spacer(Modifier.height(14.dp))

        // In single mode only the username is shown, as the voucher code. The password field is
        // never read in this branch.
        if (single) {
            Text(
                text = VoucherA4Layout.LABEL_KODE,
                color = top,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            // The border is applied before the padding, so the 10dp vertical padding lies inside
            // the outline and enlarges the box around the code.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.5.dp, Color.Black, RoundedCornerShape(4.dp))
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = data.username,
                    color = Color.Black,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }
        } else {
            // The prefixes are built into the strings, so both lines share one bordered style. For
            // example, username "ab12" renders as "User: ab12".
            val rows = listOf("User: ${data.username}", "Pass: ${data.password}")
            for (r in rows) {
                // Modifier order matters here. The first padding adds an 8dp margin below each
                // box, outside its border. The second padding adds 8dp inside the border, above
                // and below the text.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                        .border(1.5.dp, Color.Black, RoundedCornerShape(4.dp))
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = r,
                        color = Color.Black,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }

        // isNotBlank hides the box for whitespace-only text as well as empty text. In the two-row
        // branch, the Pass box's 8dp bottom margin separates it from this box. In single mode,
        // this box follows the code box directly.
        if (meta.isNotBlank()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.5.dp, Color.Black, RoundedCornerShape(4.dp))
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = meta,
                    color = Color.Black,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
