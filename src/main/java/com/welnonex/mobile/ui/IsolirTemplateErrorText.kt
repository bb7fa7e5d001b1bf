/*
 * Renders the isolir template error text from five payment and contact fields in a top-start
 * column with 12dp padding, using small monospace body type.
 */
package com.welnonex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.welnonex.mobile.data.IsolirTemplate
import com.welnonex.mobile.util.IsolirTemplateBuilder

@Composable
fun IsolirTemplateErrorText(
    bank: String,
    account: String,
    accountName: String,
    phone: String,
    info: String
) {
    Column(
        Modifier
            .padding(12.dp)
            ,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Packs the five parameters into an IsolirTemplate in the order received, passes it to
        // IsolirTemplateBuilder.errorHtml, and uses a monospace family so every character has the
        // same width.
        Text(
            IsolirTemplateBuilder.errorHtml(IsolirTemplate(bank, account, accountName, phone, info)),
            style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace
        )
    }
}
