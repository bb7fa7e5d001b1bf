package com.welnonex.mobile.util

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID

/**
 * Cetak struk ke printer termal Bluetooth (ESC/POS) lewat SPP klasik (RFCOMM).
 * Memakai daftar perangkat ter-pair — sederhana, tanpa BLE/scan.
 */
object BluetoothPrinter {

    val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    data class PrinterDevice(val name: String, val address: String)

    /** Hardware BT ada? (bukan cek izin runtime). */
    fun isBluetoothSupported(): Boolean = BluetoothAdapter.getDefaultAdapter() != null

    /** Adapter siap dipakai (hardware ada **dan** sudah dinyalakan)? */
    fun isBluetoothOn(): Boolean = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true

    /** Perangkat ter-pair, urut nama. Daftar kosong bila adapter tak ada atau akses ditolak. */
    fun pairedPrinters(): List<PrinterDevice> {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        return try {
            adapter.bondedDevices
                .map { PrinterDevice(it.name ?: it.address, it.address) }
                .sortedBy { it.name }
        } catch (_: SecurityException) {
            emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    // ---- Encoder ESC/POS ----

    /** Karakter di luar rentang 32..255 diganti '?', lalu dikodekan ISO-8859-1. */
    private fun encode(text: String): ByteArray {
        val sb = StringBuilder()
        for (c in text) sb.append(if (c.code in 32..255) c else '?')
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }

    private fun center(text: String): ByteArray {
        val out = mutableListOf<Byte>()
        out += byteArrayOf(0x1B, 0x61, 1).toList()
        out += encode(text).toList()
        out += byteArrayOf(0x0A).toList()
        return out.toByteArray()
    }

    private fun left(text: String): ByteArray {
        val out = mutableListOf<Byte>()
        out += byteArrayOf(0x1B, 0x61, 0).toList()
        out += encode(text).toList()
        out += byteArrayOf(0x0A).toList()
        return out.toByteArray()
    }

    private fun bold(on: Boolean): ByteArray = byteArrayOf(0x1B, 0x45, if (on) 1 else 0)
    private fun doubleSize(on: Boolean): ByteArray = byteArrayOf(0x1D, 0x21, if (on) 0x11 else 0)
    private val separator: String get() = "-".repeat(32)

    /**
     * ESC/POS untuk mencetak satu voucher pada struk thermal:
     * `[judul] / --- / "Kode Voucher" + kode atau User/Pass / --- / [meta] / --- /
     * "Login : …" / "Profile : …"`.
     */
    fun voucherEscPos(v: VoucherPrintData): ByteArray {
        val out = mutableListOf<Byte>()
        fun raw(b: ByteArray) = out.addAll(b.toList())
        fun left(t: String) = raw(this@BluetoothPrinter.left(t))
        fun center(t: String) = raw(this@BluetoothPrinter.center(t))

        raw(byteArrayOf(0x1B, 0x40))
        raw(bold(true)); raw(doubleSize(true))
        center(VoucherA4Layout.headerFor(v))
        raw(doubleSize(false)); raw(bold(false))
        center(separator)
        center(VoucherA4Layout.LABEL_KODE)
        raw(bold(true))
        if (VoucherA4Layout.isSingleCode(v)) {
            // Satu kode dipakai untuk username dan password.
            left(v.username)
        } else {
            left("User : ${v.username}")
            left("Pass : ${v.password}")
        }
        raw(bold(false))
        center(separator)
        val meta = VoucherA4Layout.metaLine(v)
        if (meta.isNotBlank()) center(meta)
        center(separator)
        if (v.dnsName.isNotBlank()) center("Login : http://${v.dnsName}")
        if (v.profile.isNotBlank()) center("Profile : ${v.profile}")
        center("")
        center("") // feed keluar kertas
        raw(byteArrayOf(0x1D, 0x56, 0x42, 0))
        return out.toByteArray()
    }

    /** Cetak satu voucher ke printer [address]. */
    @Throws(IOException::class, SecurityException::class)
    fun printVoucher(address: String, data: VoucherPrintData) = print(address, voucherEscPos(data))

    /** Kirim [payload] ke printer dengan alamat MAC [address] via SPP. */
    @Throws(IOException::class, SecurityException::class)
    fun print(address: String, payload: ByteArray) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw IOException("Perangkat tidak mendukung Bluetooth")
        val device = adapter.getRemoteDevice(address)
        var socket: BluetoothSocket? = null
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            socket.connect()
            socket.outputStream.apply {
                write(payload)
                flush()
            }
        } finally {
            try { socket?.close() } catch (_: IOException) {}
        }
    }
}
