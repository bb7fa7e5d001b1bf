package com.welnonex.mobile.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Voucher output: the A4 sheet packing and the Bluetooth receipt bytes. */
class VoucherPrintTest {

    @Test
    fun a4SheetHoldsFortyNineVouchers() {
        assertEquals(1, VoucherA4Layout.sheetCount(49))
        assertEquals(2, VoucherA4Layout.sheetCount(50))
        // The 50th voucher starts the next sheet in its top-left cell.
        assertEquals(VoucherA4Layout.cellRect(0), VoucherA4Layout.cellRect(49))
    }

    @Test
    fun receiptStartsWithPrinterResetAndCarriesTheCredentials() {
        val bytes = BluetoothPrinter.voucherEscPos(VoucherPrintData("budi", "rahasia", hotspotName = "HS"))
        assertArrayEquals(byteArrayOf(0x1B, 0x40), bytes.copyOf(2))
        val text = String(bytes, Charsets.ISO_8859_1)
        assertTrue(text.contains("User : budi"))
        assertTrue(text.contains("Pass : rahasia"))
    }
}
