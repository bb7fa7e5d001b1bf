package com.welnonex.mobile.util

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Sinkronisasi penjualan kasir berbasis KODE SINKRONISASI.
 *
 * Kode sinkron menentukan id-saluran sekaligus kunci enkripsi data, sehingga
 * data yang dienkripsi dengan kode lain gagal didekripsi.
 */
object SyncCrypto {

    /** Abjad kode sinkron — tanpa huruf I, L, O, U agar aman
     *  dibaca dan diketik ulang. Total 32 simbol. */
    const val ABJAD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** 16 karakter ⇒ 32^16 = 2^80 kemungkinan. */
    const val PANJANG_KODE = 16

    private const val IV_BYTE = 12
    private const val GCM_TAG_BIT = 128

    // Label domain terpisah agar id-saluran tak membocorkan apa pun tentang kunci.
    private const val LABEL_KUNCI = "hotspotku-sync-key-v1|"
    private const val LABEL_CHANNEL = "hotspotku-sync-channel-v1|"

    private val random = SecureRandom()

    /** Kode sinkron baru, 16 karakter dipisah tanda hubung tiap 4. */
    fun buatKode(): String {
        val raw = (1..PANJANG_KODE)
            .map { ABJAD[random.nextInt(ABJAD.length)] }
            .joinToString("")
        // Produces e.g. "ABCD-EFGH-JKMN-PQRS" (19 chars). normalize drops the dashes again.
        return raw.chunked(4).joinToString("-")
    }

    /** Besarkan huruf dan buang semua karakter di luar abjad — agar kode
     *  hasil ketik manual tetap cocok dengan aslinya. */
    fun normalize(kode: String): String =
        kode.uppercase().filter { it in ABJAD }

    /** Apakah `kode` berbentuk kode sinkron yang lengkap? */
    fun kodeLengkap(kode: String): Boolean = normalize(kode).length == PANJANG_KODE

    /** ID-saluran. Domain terpisah dari kunci,
     *  dan tetap deterministik untuk kode yang sama. */
    fun channelId(kode: String): String =
        sha256Hex(LABEL_CHANNEL + normalize(kode))

    /** Enkripsi AES-GCM dengan kunci = SHA-256(label kunci + kode ternormalisasi). */
    fun encrypt(kode: String, plain: String): String {
        // A fresh random IV on every call. Reusing an IV under the same code's key breaks GCM.
        val iv = ByteArray(IV_BYTE).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, kunci(kode), GCMParameterSpec(GCM_TAG_BIT, iv))
        val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        // The blob is the IV followed by the ciphertext with its 16-byte tag. decrypt splits it
        // back at byte 12, so this order must match.
        return Base64.getEncoder().encodeToString(iv + ct)
    }

    /** Dekripsi; null jika KODE SALAH atau data rusak. */
    fun decrypt(kode: String, blob: String): String? = try {
        val raw = Base64.getDecoder().decode(blob)
        // 12 IV bytes plus a 16-byte tag gives a 28-byte minimum. A blob of exactly 28 bytes
        // (empty text) also returns null.
        if (raw.size <= IV_BYTE + GCM_TAG_BIT / 8) null
        else {
            val iv = raw.copyOfRange(0, IV_BYTE)
            val ct = raw.copyOfRange(IV_BYTE, raw.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, kunci(kode), GCMParameterSpec(GCM_TAG_BIT, iv))
            String(cipher.doFinal(ct), Charsets.UTF_8)
        }
    } catch (_: Exception) {
        // This covers invalid Base64 and a GCM tag mismatch, which is what a wrong code or altered
        // data produces.
        null
    }

    /**
     * SHA-256 yields 32 bytes, so this is an AES-256 key. Codes that normalize alike get the same
     * key.
     */
    private fun kunci(kode: String) =
        SecretKeySpec(sha256(LABEL_KUNCI + normalize(kode)), "AES")

    private fun sha256(text: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))

    /** SHA-256 sebagai 64 karakter hex huruf kecil. */
    private fun sha256Hex(s: String) =
        sha256(s).joinToString("") { "%02x".format(it) }
}
