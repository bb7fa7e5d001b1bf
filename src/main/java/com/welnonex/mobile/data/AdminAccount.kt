package com.welnonex.mobile.data

/**
 * With no arguments, user and password get the default admin login.
 */
data class AdminAccount(val user: String = Prefs.DEFAULT_ADMIN_USER, val password: String = Prefs.DEFAULT_ADMIN_PASSWORD)
