/*
 * Single-line outlined input whose many optional parameters reduce to four effective settings.
 * Each alias defaults to the one before it, and the body reads only the last link of each chain:
 * keyboard, hint, supporting and password. A later alias given explicitly therefore wins; for
 * example, isPassword = true together with password = false gives a plain field. A password field
 * keeps its own reveal flag, which drives both the trailing toggle icon and whether the text is
 * masked.
 */
package com.welnonex.mobile.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Satu baris input berlabel. Screens name some settings differently, so each has an alias that
 * defaults to it: keyboard = keyboardType, hint = placeholder, supporting = supportingText, and
 * isSecret / secret / password = isPassword (a password field gets a reveal toggle).
 */
@Composable
fun FormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    placeholder: String = "",
    supportingText: String = "",
    isPassword: Boolean = false,
    enabled: Boolean = true,
    keyboard: KeyboardType = keyboardType,
    hint: String = placeholder,
    supporting: String = supportingText,
    isSecret: Boolean = isPassword,
    secret: Boolean = isSecret,
    password: Boolean = secret,
) {
    // The reveal flag starts hidden, is remembered per field, and is toggled only by the trailing
    // icon. It has no effect unless password is true.
    val revealed = remember { mutableStateOf(false) }
    // An empty hint or supporting text yields a null slot, so no empty placeholder or helper row
    // is drawn. For a password field, a Text keyboard becomes Password, while any other type
    // passed in is kept. For example, KeyboardType.Number stays numeric while the text is still
    // masked.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        label = { Text(label) },
        placeholder = if (hint.isNotEmpty()) { { Text(hint) } } else null,
        supportingText = if (supporting.isNotEmpty()) { { Text(supporting) } } else null,
        trailingIcon = if (password) {
            { IconButton(onClick = { revealed.value = !revealed.value }) { FormFieldRevealIcon(revealed) } }
        } else null,
        visualTransformation =
            if (password && !revealed.value) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (password && keyboard == KeyboardType.Text) KeyboardType.Password else keyboard,
        ),
        shape = MaterialTheme.shapes.small,
    )
}
