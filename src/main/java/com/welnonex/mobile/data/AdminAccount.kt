package com.welnonex.mobile.data

/**
 * With no arguments, user and password get the same literal.
 */
data class AdminAccount(val user: String = "hotspotku", val password: String = "hotspotku")
