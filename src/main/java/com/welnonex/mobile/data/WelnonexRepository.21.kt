package com.welnonex.mobile.data

class WelnonexRepository {

    companion object {
        private val client = ApiClient()
    }

    suspend fun setSecretPrice(session: RouterSession, secretId: String, currentComment: String, price: Int): Pair<Boolean, String> {
        val api = client.ensure(session)
        val id = secretId
        // Drop any existing [Price:...] tag before writing the new one
        val cmt = currentComment.replace(Regex("""\[Price:.*?\]\s*"""), "").trim()
        // A zero or negative price writes the comment with no tag, which clears it. For example,
        // "note [Price:5000]" with price 7000 becomes "note [Price:7000]".
        val newCmt = if (price > 0) "${if (cmt.isNotBlank()) "$cmt " else ""}[Price:$price]" else cmt
        val r = api.comm("/ppp/secret/set", listOf(".id" to id, "comment" to newCmt.trim()))
        return when {
            // Failure is checked first, so a rejected write never reports saved or cleared.
            !r.ok -> false to "Gagal menyimpan harga bulanan"
            price > 0 -> true to "Harga bulanan disimpan: Rp $price"
            else -> true to "Harga bulanan dihapus — kembali memakai harga profile"
        }
    }

    suspend fun markPppPaid(session: RouterSession, secret: PppSecret): Pair<Boolean, String> { val hasil = markPppPaidDetail(session, secret); return hasil.ok to hasil.message }
}
