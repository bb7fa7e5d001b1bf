package com.welnonex.mobile.data

class WelnonexRepository {

    /** LIST SEMUA INTERFACE ether/vlan/pppoe/bond/dll. */
    suspend fun routerInterfaces(session: RouterSession): List<InterfaceEntry> {
        val api = client.ensure(session)
        val r = api.comm("/interface/print")
        return r.rows.map { InterfaceEntry.from(it) }
    }

    /** ON/OFF INTERFACE — disabled=yes mematikan, disabled="" menyalakan. */
    suspend fun setInterfaceDisabled(session: RouterSession, id: String, disabled: Boolean): Boolean {
        val api = client.ensure(session)
        val r = api.comm("/interface/set", listOf("" to id, "disabled" to if (disabled) "yes" else ""))
        return r.ok
    }

    // ── Billing Automation (Isolir Otomatis per masa tenggang) ──────────────

    /** Source script billing. Logika: tiap scheduler run cocokkan tanggal sekarang dengan
     *  comment "[Due:tgl]" tiap secret; kalau sudah lewat (dueDay+grace) dan belum dibayar
     *  (period sekarang) → pindah profile ke profile isolir, strip IP, kick active connection. */
    private fun billingScriptSource(grace: Int): String {
        val raw = """
:local grace §GRACE§;
:local date [/system clock get date];
:local day 0; :local monthNum "00"; :local year "0000";
:local slashPos [:find §date "/"];
:if ([:typeof §slashPos] = "num") do={
:local m [:pick §date 0 3]; :set day [:tonum [:pick §date 4 6]]; :set year [:pick §date 7 11];
:if (§m="jan" || §m="Jan") do={:set monthNum "01";};
:if (§m="feb" || §m="Feb") do={:set monthNum "02";};
:if (§m="mar" || §m="Mar") do={:set monthNum "03";};
:if (§m="apr" || §m="Apr") do={:set monthNum "04";};
:if (§m="may" || §m="May") do={:set monthNum "05";};
:if (§m="jun" || §m="Jun") do={:set monthNum "06";};
:if (§m="jul" || §m="Jul") do={:set monthNum "07";};
:if (§m="aug" || §m="Aug") do={:set monthNum "08";};
:if (§m="sep" || §m="Sep") do={:set monthNum "09";};
:if (§m="oct" || §m="Oct") do={:set monthNum "10";};
:if (§m="nov" || §m="Nov") do={:set monthNum "11";};
:if (§m="dec" || §m="Dec") do={:set monthNum "12";};
};
:if ([:typeof §slashPos] != "num") do={
:local dashPos [:find §date "-"];
:if ([:typeof §dashPos] = "num") do={
:set year [:pick §date 0 4]; :set monthNum [:pick §date 5 7]; :set day [:tonum [:pick §date 8 10]];
};};
:local currentPeriod "§year-§monthNum";
:local targetProfile "";
:foreach p in=[/ppp profile find] do={
:local pName [/ppp profile get §p name];
:local isoPos1 [:find §pName "isolir"]; :local isoPos2 [:find §pName "Isolir"]; :local isoPos3 [:find §pName "ISOLIR"];
:if ([:typeof §isoPos1]="num" || [:typeof §isoPos2]="num" || [:typeof §isoPos3]="num") do={
:set targetProfile §pName;
};};
:if ([:len §targetProfile]=0) do={ :set targetProfile "PROFILE-ISOLIR"; };
:local checkProf [/ppp profile find where name=§targetProfile];
:if ([:len §checkProf]>0) do={
:foreach s in=[/ppp secret find] do={
:local comm [/ppp secret get §s comment];
:local dueStart [:find §comm "[Due:"];
:if ([:typeof §dueStart]="num") do={
:local dueEnd [:find §comm "]" §dueStart];
:local dueDay [:pick §comm (§dueStart+5) §dueEnd];
:local sname [/ppp secret get §s name];
:local isoPos [:find §comm "ISOLIR"];
:local paidPos [:find §comm "[Paid:§currentPeriod]"];
:if ([:typeof §isoPos]!="num") do={
:if ([:typeof §paidPos]!="num") do={
:local bNum [:tonum §dueDay]; :local dNum [:tonum §day];
:if ([:typeof §bNum]="num") do={
:if ([:typeof §dNum]="num") do={
:if (§dNum >= (§bNum+§grace)) do={
:local oldProfile [/ppp secret get §s profile];
:local oldLoc ""; :do { :set oldLoc [/ppp secret get §s local-address]; } on-error={};
:local oldRem ""; :do { :set oldRem [/ppp secret get §s remote-address]; } on-error={};
:local newComm "ISOLIR [OldProfile:§oldProfile] [OldLocal:§oldLoc] [OldRemote:§oldRem] §comm";
:do { /ppp secret set §s profile=§targetProfile comment=§newComm; } on-error={};
:do { /ppp secret set §s local-address=""; } on-error={ :do { /ppp secret unset §s value-name=local-address; } on-error={}; };
:do { /ppp secret set §s remote-address=""; } on-error={ :do { /ppp secret unset §s value-name=remote-address; } on-error={}; };
:foreach a in=[/ppp active find where name=§sname] do={
:do { /ppp active remove §a; } on-error={};
};
:log warning "Automated Isolir: §sname overdue since day §dueDay";
};};};};};};};};};};
:if ([:len §checkProf]=0) do={
:log error "Automated Isolir Skipped: Profile §targetProfile not found!";
};
"""
        return raw.replace("", "").replace("", "$").replace("", grace.toString()).trim()
    }

    /** Source script billing default (sebelum user edit jadi custom). Tidak simpan custom ke
     *  device — hanya generate fresh berdasarkan grace terkini. */
    fun billingScriptPreview(grace: Int): String = billingScriptSource(grace.coerceIn(0, 30))

    /** Push source script billing + pasang scheduler. Jika [sourceOverride] diisi,
     *  script router di-update dengan isi custom user. Idempotent: update bila sudah ada. */
    suspend fun installBillingAutomation(session: RouterSession, grace: Int, sourceOverride: String? = null): Pair<Boolean, String> {
        val api = client.ensure(session)
        val g = grace.coerceIn(0, 30)
        val source = if (!sourceOverride.isNullOrBlank()) sourceOverride else billingScriptSource(g)

        // 1. script: add atau update
        val existing = api.comm("/system/script/print", listOf("?name" to BILLING_SCRIPT_NAME)).rows
        val res = if (existing.isEmpty()) {
            api.comm("/system/script/add", listOf(
                "name" to BILLING_SCRIPT_NAME,
                "source" to source,
                "policy" to "read,write,policy,test",
                "comment" to "welnonex-billing",
            ))
        } else {
            api.comm("/system/script/set", listOf(
                "" to (existing[0][""] ?: BILLING_SCRIPT_NAME),
                "source" to source,
                "policy" to "read,write,policy,test",
            ))
        }
        if (!res.ok) return false to "Gagal memasang script: " + (res.traps.firstOrNull() ?: "error")

        // 2. scheduler: hapus yang lama lalu pasang ulang
        val existingSched = api.comm("/system/scheduler/print", listOf("?name" to BILLING_SCRIPT_NAME)).rows
        if (existingSched.isNotEmpty()) {
            api.comm("/system/scheduler/remove", listOf("" to (existingSched[0][""] ?: "")))
        }
        val res2 = api.comm("/system/scheduler/add", listOf(
            "name" to BILLING_SCRIPT_NAME,
            "interval" to "",
            "on-event" to BILLING_SCRIPT_NAME,
            "start-time" to "",
        ))
        return if (res2.ok) true to "Billing automation terpasang (masa tenggang $g hari, tiap hari 00:05)"
        else false to "Script terpasang tapi scheduler gagal: " + (res2.traps.firstOrNull() ?: "error")
    }
}
