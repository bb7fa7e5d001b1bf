package com.welnonex.mobile.api

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Klien API RouterOS: connect + login (biasa maupun MD5 challenge-response),
 * comm() mengembalikan [RosResponse].
 *
 * Mendukung banyak router paralel:
 *  - Satu [RouterOsApi] per router punya socket SENDIRI (tidak ada lock antar router).
 *  - Semua panggilan [comm] pada instance yang sama di-serialisasi lewat [commMutex]
 *    (satu socket hanya melayani satu percakapan pada satu waktu),
 *    dan koneksi tetap dibuka di antara panggilan sehingga satu socket dipakai ulang
 *    untuk permintaan berikutnya.
 */
class RouterOsApi(
    var host: String,
    var user: String,
    var password: String,
    var port: Int = 8728,
    var timeoutMs: Int = 8000
) {
    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    var lastError: String? = null
        private set

    /** Per-router: hanya satu percakapan API di satu waktu. */
    private val commMutex = Mutex()

    /**  Jumlah comm() yang sedang berjalan (antre+aktif) pada instance ini. */
    private val inFlight = AtomicInteger(0)

    /** true kalau socket masih terbuka. */
    val isConnected: Boolean
        get() {
            val s = socket
            return s != null && s.isConnected && !s.isClosed
        }

    /**  true kalau tidak ada panggilan yang sedang berjalan / ditunggu pada sesi ini. */
    fun isIdle(): Boolean = inFlight.get() == 0

    /** Coba buka koneksi + login.
     *  Port bisa ditulis langsung di alamat host, misal "host:12728".
     *  Karena tanda ':' juga muncul di IPv6, hanya dipakai kalau host punya
     *  satu ':' (format host:port), bukan IPv6 murni. */
    suspend fun connect(): Boolean = withContext(Dispatchers.IO) {
        lastError = null
        try {
            close()
            var h = host.trim()
            var p = port
            // Format host:port (supports IPv4/domain). IPv6 tanpa bracket
            // memiliki lebih dari satu ':' sehingga tidak terparse sebagai port.
            val tail = h.substringAfterLast(':')
            if (h.count { it == ':' } == 1 && tail.toIntOrNull() != null) {
                h = h.substringBeforeLast(':')
                p = tail.toInt()
            }
            val s = Socket()
            s.connect(InetSocketAddress(h, p), timeoutMs)
            // Timeout baca minimal 10 detik.
            s.soTimeout = maxOf(timeoutMs, 10_000)
            s.tcpNoDelay = true
            socket = s
            output = s.getOutputStream()
            input = s.getInputStream()

            // login sentence dengan =name= dan =password=
            writeSentence(listOf("/login", "=name=$user", "=password=$password"))
            var r = readResponse()
            if (r.done && r.rows.isEmpty() && r.ret == null && r.traps.isEmpty()) {
                return@withContext true
            }
            // Kalau router membalas challenge 32 digit hex, jawab dengan
            // MD5(0x00 + password + challenge).
            val ret = r.rows.firstOrNull()?.get("ret") ?: r.ret
            if (ret != null && ret.length == 32) {
                val resp = md5Hex(byteArrayOf(0) + password.toByteArray() + hexToBytes(ret))
                writeSentence(listOf("/login", "=name=$user", "=response=00$resp"))
                r = readResponse()
                if (r.done && r.traps.isEmpty()) {
                    return@withContext true
                }
                lastError = r.traps.firstOrNull() ?: "Login gagal (user/password salah)"
            } else {
                lastError = "Login gagal (user/password salah)"
            }
        } catch (e: Exception) {
            lastError = when (e) {
                is UnknownHostException ->
                    "Host tidak ditemukan: ${e.message}. Cek IP/DDNS router."
                is SocketTimeoutException ->
                    "Timeout koneksi. Cek IP/port router (port API 8728) atau jaringan."
                is ConnectException ->
                    "Koneksi ditolak. Pastikan service API aktif di MikroTik: /ip service enable api (port 8728)."
                is IOException ->
                    "Koneksi terputus: ${e.message}"
                else ->
                    "Error: ${e.message ?: e.javaClass.simpleName}"
            }
        }
        // A refused login or a failure leaves no half-open session behind.
        close()
        false
    }

    fun close() {
        try { socket?.close() } catch (_: Exception) {}
        socket = null; output = null; input = null
    }

    /** Atur soTimeout baca (ms) pada sesi yang sedang hidup. */
    fun setReadTimeout(ms: Int) {
        try { socket?.soTimeout = ms } catch (_: Exception) {}
    }

    /** Kirim perintah & baca jawaban (return RosResponse). */
    suspend fun comm(command: String, args: List<Pair<String, String>> = emptyList()): RosResponse =
        commMutex.withLock {
            inFlight.incrementAndGet()
            try {
                withContext(Dispatchers.IO) {
                    val words = ArrayList<String>(args.size + 1)
                    words.add(command)
                    for ((k, v) in args) {
                        words.add(
                            when (k.firstOrNull()) {
                                '?' -> "$k=$v"   // query word (mis. ?disabled=false)
                                '~' -> "$k~$v"   // kata dengan '~'
                                else -> "=$k=$v"
                            }
                        )
                    }
                    try {
                        writeSentence(words)
                        readResponse()
                    } catch (e: IOException) {
                        // Stream rusak/putus: tutup socket agar caller tidak reuse sesi mati.
                        close()
                        throw e
                    }
                }
            } finally {
                inFlight.decrementAndGet()
            }
        }

    /** Kirim BANYAK perintah dalam SATU round-trip jaringan.
     *
     * Semua perintah dituliskan sekaligus (setiap kalimat diberi suffix
     * `.tag=N`), lalu jawaban router dicocokkan ke perintah asal lewat `.tag`
     * yang sama.
     *
     * Hasil dikembalikan PER INDEKS perintah. Bila terjadi IOException, sesi
     * ditutup dan exception diteruskan ke caller. */
    suspend fun commBatch(commands: List<RosCommand>): List<RosResponse> {
        if (commands.isEmpty()) return emptyList()
        return commMutex.withLock {
            inFlight.incrementAndGet()
            try {
                withContext(Dispatchers.IO) {
                    try {
                        runBatch(commands)
                    } catch (e: IOException) {
                        close()
                        throw e
                    }
                }
            } finally {
                inFlight.decrementAndGet()
            }
        }
    }

    // -- low level --

    private fun runBatch(commands: List<RosCommand>): List<RosResponse> {
        // Kirim semua perintah dulu (tanpa menunggu jawaban satu per satu).
        for ((i, c) in commands.withIndex()) {
            val words = ArrayList<String>(c.args.size + 2)
            words.add(c.command)
            for ((k, v) in c.args) {
                words.add(
                    when (k.firstOrNull()) {
                        '?' -> "$k=$v"
                        '~' -> "$k~$v"
                        else -> "=$k=$v"
                    }
                )
            }
            words.add(".tag=$i")
            writeSentence(words)
        }

        val rows = Array(commands.size) { mutableListOf<Map<String, String>>() }
        val traps = Array(commands.size) { mutableListOf<String>() }
        val ret = arrayOfNulls<String>(commands.size)
        val doneData = arrayOfNulls<String>(commands.size)
        val done = BooleanArray(commands.size)
        var remaining = commands.size

        // Fallback indeks untuk jawaban tanpa `.tag` yang valid: pakai perintah
        // terakhir yang menerima jawaban.
        var last = 0

        var guard = 0
        val guardMax = commands.size * 50_000
        while (remaining > 0) {
            if (guard++ > guardMax) throw IOException("Jawaban router tidak lengkap (batch dihentikan)")
            val (tag, map) = readSentence()
            val idx = map[".tag"]?.toIntOrNull()?.takeIf { it in commands.indices } ?: last
            last = idx
            when (tag) {
                "!re" -> {
                    rows[idx].add(if (map.containsKey(".tag")) map - ".tag" else map)
                    map["ret"]?.let { ret[idx] = it }
                }
                "!done" -> {
                    if (!done[idx]) { done[idx] = true; remaining-- }
                    map["ret"]?.let { ret[idx] = it }
                    map["data"]?.let { doneData[idx] = it }
                }
                "!trap" -> traps[idx].add(map["message"] ?: map.values.firstOrNull() ?: "RouterOS error")
                "!fatal" -> {
                    close()
                    throw IOException(map["message"] ?: "Router menutup sesi (fatal)")
                }
                else -> map["ret"]?.let { ret[idx] = it }
            }
        }

        return (0 until commands.size).map { i ->
            RosResponse(rows[i], ret[i], doneData[i], done[i], traps[i])
        }
    }

    private fun writeSentence(words: List<String>) {
        val out = output ?: throw IOException("Not connected")
        for (w in words) {
            val b = w.toByteArray()
            out.write(encodeLength(b.size))
            out.write(b)
        }
        out.write(0)
        out.flush()
    }

    private fun encodeLength(len: Int): ByteArray {
        return when {
            len < 0x80 -> byteArrayOf(len.toByte())
            len < 0x4000 -> byteArrayOf(((len shr 8) or 0x80).toByte(), (len and 0xFF).toByte())
            len < 0x200000 -> byteArrayOf(
                ((len shr 16) or 0xC0).toByte(),
                ((len shr 8) and 0xFF).toByte(),
                (len and 0xFF).toByte()
            )
            len < 0x10000000 -> byteArrayOf(
                ((len shr 24) or 0xE0).toByte(),
                ((len shr 16) and 0xFF).toByte(),
                ((len shr 8) and 0xFF).toByte(),
                (len and 0xFF).toByte()
            )
            else -> byteArrayOf(
                0xF0.toByte(), ((len shr 24) and 0xFF).toByte(),
                ((len shr 16) and 0xFF).toByte(), ((len shr 8) and 0xFF).toByte(), (len and 0xFF).toByte()
            )
        }
    }

    private fun readResponse(): RosResponse {
        val rows = mutableListOf<Map<String, String>>()
        val traps = mutableListOf<String>()
        var ret: String? = null
        var doneData: String? = null
        var done = false
        var fatal = false
        while (!done && !fatal) {
            val (tag, map) = readSentence()
            when (tag) {
                "!re" -> {
                    rows.add(map)
                    map["ret"]?.let { ret = it }
                }
                "!done" -> {
                    done = true
                    map["ret"]?.let { ret = it }
                    map["data"]?.let { doneData = it }
                }
                "!trap" -> traps.add(map["message"] ?: map.values.firstOrNull() ?: "RouterOS error")
                "!fatal" -> { fatal = true; traps.add(map["message"] ?: "Fatal error") }
                else -> map["ret"]?.let { ret = it }
            }
        }
        return RosResponse(rows, ret, doneData, done, traps)
    }

    private fun readSentence(): Pair<String?, Map<String, String>> {
        val inp = input ?: throw IOException("Not connected")
        val map = mutableMapOf<String, String>()
        var tag: String? = null
        while (true) {
            val word = readWord(inp)
            if (word.isEmpty()) break
            if (word.startsWith("!")) { tag = word; continue }
            val eq = word.indexOf('=')
            val key: String
            val value: String
            when {
                eq < 0 -> { key = word; value = "" }
                word.startsWith("=") -> {
                    // word format: "=ret=value" → hilangkan leading "="
                    val stripped = word.substring(1)
                    val eq2 = stripped.indexOf('=')
                    if (eq2 < 0) { key = stripped; value = "" } else {
                        key = stripped.substring(0, eq2)
                        value = stripped.substring(eq2 + 1)
                    }
                }
                else -> { key = word.substring(0, eq); value = word.substring(eq + 1) }
            }
            map[key] = value
        }
        return Pair(tag, map)
    }

    private fun readWord(inp: InputStream): String {
        val len = readLength(inp)
        if (len <= 0) return ""
        val buf = ByteArray(len)
        var read = 0
        while (read < len) {
            val n = inp.read(buf, read, len - read)
            if (n < 0) throw IOException("Unexpected end of stream")
            read += n
        }
        return String(buf)
    }

    private fun readLength(inp: InputStream): Int {
        val b0 = inp.read()
        if (b0 < 0) throw IOException("Unexpected end of stream")
        if (b0 < 0x80) return b0
        if (b0 and 0xC0 == 0x80) {
            val b1 = inp.read(); return ((b0 and 0x3F) shl 8) or b1
        }
        if (b0 and 0xE0 == 0xC0) {
            val b1 = inp.read(); val b2 = inp.read()
            return ((b0 and 0x1F) shl 16) or (b1 shl 8) or b2
        }
        if (b0 and 0xF0 == 0xE0) {
            val b1 = inp.read(); val b2 = inp.read(); val b3 = inp.read()
            return ((b0 and 0x0F) shl 24) or (b1 shl 16) or (b2 shl 8) or b3
        }
        val b1 = inp.read(); val b2 = inp.read(); val b3 = inp.read(); val b4 = inp.read()
        return (b1 shl 24) or (b2 shl 16) or (b3 shl 8) or b4
    }

    private fun md5Hex(bytes: ByteArray): String {
        val md5 = MessageDigest.getInstance("MD5")
        val hash = md5.digest(bytes)
        val sb = StringBuilder()
        for (b in hash) sb.append("%02x".format(b))
        return sb.toString()
    }

    private fun hexToBytes(hex: String): ByteArray {
        val out = ByteArray(hex.length / 2)
        var j = 0
        var i = 0
        while (i < hex.length - 1) {
            out[j++] = ((Character.digit(hex[i], 16) shl 4) or Character.digit(hex[i + 1], 16)).toByte()
            i += 2
        }
        return out
    }
}
