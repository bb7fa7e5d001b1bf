package com.welnonex.mobile.data

class WelnonexRepository {
    companion object {
        /**
         * The client sits in the companion object, so every repository instance shares it and
         * whatever it holds between calls.
         */
        private val client = ApiClient()
    }

    suspend fun removeActive(session: RouterSession, id: String): Boolean {
        val api = client.ensure(session)
        return api.comm("/ip/hotspot/active/remove", listOf(".id" to id)).ok
    }

    suspend fun hosts(session: RouterSession): List<HotspotHost> {
        val api = client.ensure(session)
        // Each returned row becomes one HotspotHost, so a router with no hosts yields an empty
        // list.
        return api.comm("/ip/hotspot/host/print").rows.map(HotspotHost::from)
    }

    suspend fun removeHost(session: RouterSession, id: String): Boolean {
        val api = client.ensure(session)
        return api.comm("/ip/hotspot/host/remove", listOf(".id" to id)).ok
    }

    /** Adds a bypassed IP binding for the host's MAC and address; a blank server means "all". */
    suspend fun makeBindingFromHost(session: RouterSession, host: HotspotHost): Boolean {
        val api = client.ensure(session)
        return api.comm(
            "/ip/hotspot/ip-binding/add",
            listOf(
                "mac-address" to host.macAddress,
                "address" to host.address,
                "server" to host.server.ifBlank { "all" },
                "type" to "bypassed",
                "comment" to "welnonex"
            )
        ).ok
    }

    suspend fun ipBindings(session: RouterSession): List<IpBinding> {
        val api = client.ensure(session)
        return api.comm("/ip/hotspot/ip-binding/print").rows.map(IpBinding::from)
    }

    /**
     * A blank server is sent as "all". When bypassed is false, the binding is created as "regular"
     * rather than "bypassed".
     */
    suspend fun addIpBinding(
        session: RouterSession,
        macAddress: String,
        address: String,
        server: String,
        comment: String,
        bypassed: Boolean
    ): Boolean {
        val api = client.ensure(session)
        return api.comm(
            "/ip/hotspot/ip-binding/add",
            listOf(
                "mac-address" to macAddress,
                "address" to address,
                "server" to server.ifBlank { "all" },
                "type" to if (bypassed) "bypassed" else "regular",
                "comment" to comment
            )
        ).ok
    }

    /**
     * The flag goes to the router as the strings "yes" or "no".
     */
    suspend fun setBindingDisabled(session: RouterSession, id: String, disabled: Boolean): Boolean {
        val api = client.ensure(session)
        return api.comm(
            "/ip/hotspot/ip-binding/set",
            listOf(".id" to id, "disabled" to if (disabled) "yes" else "no")
        ).ok
    }

    suspend fun removeBinding(session: RouterSession, id: String): Boolean {
        val api = client.ensure(session)
        return api.comm("/ip/hotspot/ip-binding/remove", listOf(".id" to id)).ok
    }

}
