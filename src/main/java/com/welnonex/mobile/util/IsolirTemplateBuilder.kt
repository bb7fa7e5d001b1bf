package com.welnonex.mobile.util

import com.welnonex.mobile.data.IsolirTemplate

/**
 * Membangun isi halaman error isolir dari data template, serta skrip
 * on-up/on-down untuk address-list isolir.
 */
object IsolirTemplateBuilder {

    /** Address-list + komentar skrip on-up/on-down. */
    const val ADDRESS_LIST = "Isolir"
    /**
     * The on-up and on-down scripts hardcode "Isolir" and "welnonex-isolir" as literals, so
     * changing these constants does not change the scripts.
     */
    const val LIST_COMMENT = "welnonex-isolir"

    /** Komentar rule yang memblokir akses pelanggan terisolir. */
    const val ACCESS_COMMENT = "Deny All Isolir"

    /** Komentar rule NAT transparent proxy untuk pelanggan terisolir. */
    const val NAT_COMMENT = "Welnonex Transparent Proxy Isolir"

    /** Bangun HTML final dari template + identitas hotspot + konteks pelanggan. */
    fun errorHtml(t: IsolirTemplate, hotspotName: String = "", customerName: String = ""): String {
        // Every template value is HTML-escaped before it goes into the page. Blank fields show "-"
        // so no table row renders empty.
        val brand = esc(hotspotName.ifBlank { "HOTSPOTKU" })
        val bank = esc(t.bank.ifBlank { "-" })
        val accNo = esc(t.account.ifBlank { "-" })
        val accNm = esc(t.accountName.ifBlank { "-" })
        val phone = esc(t.phone.ifBlank { "-" })
        val info = esc(t.info.ifBlank { IsolirTemplate.DEFAULT_INFO })

        // Nomor WhatsApp dinormalkan ke format internasional (62…) untuk tombol.
        val waNumber = t.phone.filter { it.isDigit() }
            .removePrefix("62").removePrefix("0")
            .takeIf { it.length >= 8 }?.let { "62$it" }
        // waNumber is null when fewer than 8 digits remain after the prefixes are stripped, and
        // then no button is shown. For example, "0812-3456-7890" gives "81234567890", which
        // becomes "6281234567890", and "+62 812 3456 7890" gives the same result.
        val waButton = if (waNumber != null)
            """<a class="btn" href="https://wa.me/$waNumber">Hubungi Admin via WhatsApp</a>"""
        else ""
        val customerLine = if (customerName.isNotBlank())
            """<p class="sub">Pelanggan: ${esc(customerName)}</p>""" else ""

        // trim() drops the leading newline and indentation, so the output starts directly with
        // <!DOCTYPE html>.
        return """
<!DOCTYPE html>
<html lang="id">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Internet Diisolir</title>
<style>
  body { font-family: Arial, Helvetica, sans-serif; background:#f2f3f5; color:#1a1a1a; margin:0; padding:18px; }
  .card { max-width:460px; margin:20px auto; background:#ffffff; border-radius:12px;
          box-shadow:0 2px 14px rgba(0,0,0,.10); padding:22px 20px; }
  h1 { color:#c62828; font-size:20px; margin:0 0 6px; text-align:center; }
  .sub { color:#666; font-size:13px; margin:0 0 4px; text-align:center; }
  .info { font-size:14px; line-height:1.55; margin:14px 0 4px; }
  .pay { background:#fff8e1; border:1px solid #ffe082; border-radius:9px; padding:12px 14px; margin-top:14px; }
  .pay h2 { font-size:14px; margin:0 0 8px; color:#8d6e63; }
  table { width:100%; border-collapse:collapse; font-size:14px; }
  td { padding:7px 0; border-bottom:1px solid #f0f0f0; vertical-align:top; }
  tr:last-child td { border-bottom:none; }
  td:first-child { color:#666; width:44%; }
  .btn { display:block; text-align:center; background:#25D366; color:#ffffff; text-decoration:none;
         padding:11px; border-radius:8px; font-weight:bold; margin-top:14px; font-size:14px; }
  .foot { text-align:center; color:#999; font-size:11px; margin-top:16px; }
</style>
</head>
<body>
  <div class="card">
    <h1>Internet Diisolir</h1>
    <p class="sub">$brand</p>
    $customerLine
    <p class="info">$info</p>
    <div class="pay">
      <h2>Informasi Pembayaran</h2>
      <table>
        <tr><td>Bank</td><td><b>$bank</b></td></tr>
        <tr><td>No. Rekening</td><td><b>$accNo</b></td></tr>
        <tr><td>Atas Nama</td><td><b>$accNm</b></td></tr>
        <tr><td>No. HP / WhatsApp</td><td><b>$phone</b></td></tr>
      </table>
      $waButton
    </div>
    <p class="foot">Setelah pembayaran, hubungi admin untuk membuka kembali layanan.</p>
  </div>
</body>
</html>
        """.trim()
    }

    /**
     * Skrip **on-up**: tambahkan IP pelanggan ke address-list [ADDRESS_LIST]
     * dengan komentar [LIST_COMMENT].
     */
    fun onUpScript(): String = """
:local ipaddr §"remote-address";
:if ([:len §ipaddr] > 0) do={
:do { /ip firewall address-list add list=Isolir address=§ipaddr comment=welnonex-isolir; } on-error={};
};
    """.trim().replace("§", "$")

    /** Skrip **on-down** — buka isolir: hapus kembali IP dari address-list. */
    fun onDownScript(): String = """
:local ipaddr §"remote-address";
:if ([:len §ipaddr] > 0) do={
:do { /ip firewall address-list remove [find list=Isolir address=§ipaddr]; } on-error={};
};
    """.trim().replace("§", "$")
    /**
     * "&" must be replaced first. Otherwise the "&" inside entities produced by the later
     * replacements would be escaped a second time, turning "&lt;" into "&amp;lt;".
     */
    fun esc(s: String): String = s
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;")
}
