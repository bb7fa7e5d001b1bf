/*
 * Holds dashboard values as plain strings; every field defaults to empty except activeCount and
 * usersCount, which default to "0".
 */
package com.welnonex.mobile.data

data class DashboardInfo(
    val identity: String = "",
    val date: String = "",
    val time: String = "",
    val uptime: String = "",
    val boardName: String = "",
    val model: String = "",
    val version: String = "",
    val cpuLoad: String = "",
    val freeMemory: String = "",
    val freeHdd: String = "",
    val activeCount: String = "0",
    val usersCount: String = "0"
)
