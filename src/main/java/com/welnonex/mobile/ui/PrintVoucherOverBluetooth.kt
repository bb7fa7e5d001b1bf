/*
 * Prints a hotspot voucher on the first paired Bluetooth printer. It builds the voucher from the
 * form's state values and the profile matched by name, then renders it as ESC/POS bytes. It
 * returns -1 when no printer is paired and 1 after the print call returns.
 */
package com.welnonex.mobile.ui

import androidx.compose.runtime.MutableState
import com.welnonex.mobile.data.RouterSession
import com.welnonex.mobile.data.UserProfile
import com.welnonex.mobile.util.BluetoothPrinter

internal fun printVoucherOverBluetooth(
    session: RouterSession,
    profiles: MutableState<List<UserProfile>>,
    profile: MutableState<String>,
    userName: MutableState<String>,
    password: MutableState<String>,
    timeLimit: MutableState<String>,
    comment: MutableState<String>
): Int {
    val printers = BluetoothPrinter.pairedPrinters()
    // Only the first paired printer is used, and with none paired nothing is printed.
    val target = printers.firstOrNull() ?: return -1
    // When no profile name matches, rate limit and shared users are printed as empty strings.
    val p = profiles.value.firstOrNull { it.name == profile.value }
    BluetoothPrinter.print(target.address, BluetoothPrinter.voucherEscPos(
        userVoucherPrintData(
            identityName = session.identity,
            userName = userName.value,
            password = password.value,
            uptime = timeLimit.value,
            comment = comment.value,
            rateLimit = p?.rateLimit ?: "",
            sharedUsers = p?.sharedUsers?.toString() ?: "",
            prefix = ""
        )
    ))
    // Exceptions from print propagate instead of changing this code.
    return 1
}
