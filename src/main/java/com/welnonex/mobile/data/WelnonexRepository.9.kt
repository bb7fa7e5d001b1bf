package com.welnonex.mobile.data

import com.welnonex.mobile.api.RosResponse
import com.welnonex.mobile.api.RouterOsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WelnonexRepository {

    companion object {
        /**
         * One client is shared by every repository instance.
         */
        private val client = ApiClient()
    }
    suspend fun setSchedulerDisabled(session: RouterSession, id: String, disabled: Boolean): Boolean {
        return client.ensure(session).comm("/system/scheduler/set", listOf(".id" to id, "disabled" to if (disabled) "yes" else "no")).ok
    }
    suspend fun removeScheduler(session: RouterSession, id: String): Boolean = client.ensure(session).comm("/system/scheduler/remove", listOf(".id" to id)).ok
    suspend fun dhcpLeases(session: RouterSession): List<DhcpLease> = client.ensure(session).comm("/ip/dhcp-server/lease/print").rows.map { DhcpLease.from(it) }
    /**
     * pingHostJob runs on Dispatchers.IO, not on the caller's dispatcher.
     */
    suspend fun pingHost(host: String, port: Int): Pair<Boolean, String> = withContext(Dispatchers.IO) { pingHostJob(host, port) }
    // If the first call is not ok, a second call is sent and counts as success when it reports done.
    suspend fun rebootRouter(session: RouterSession): Boolean { val api = client.ensure(session); return api.comm("/system/reboot").ok || api.comm("/system/reboot").done }
    /**
     * Follows the same two-call pattern as rebootRouter.
     */
    suspend fun shutdownRouter(session: RouterSession): Boolean { val api = client.ensure(session); return api.comm("/system/shutdown").ok || api.comm("/system/shutdown").done }
    /**
     * The result of the first set call is not checked; only the counter reset decides the return
     * value.
     */
    suspend fun resetHotspotUser(session: RouterSession, id: String): Boolean { val api = client.ensure(session); api.comm("/ip/hotspot/user/set", listOf(".id" to id, "limit-uptime" to "0", "comment" to "")); return api.comm("/ip/hotspot/user/reset-counters", listOf(".id" to id)).ok }
    // Returns the number of users that were removed successfully.
    suspend fun removeExpiredUsers(session: RouterSession): Int { val api = client.ensure(session); var n = 0; for (r in api.comm("/ip/hotspot/user/print", listOf("?limit-uptime" to "1s")).rows) { val id = r[".id"] ?: continue; if (api.comm("/ip/hotspot/user/remove", listOf(".id" to id)).ok) n++ }; return n }

}
