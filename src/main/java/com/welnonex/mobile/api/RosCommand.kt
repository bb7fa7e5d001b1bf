/*
 * Holds a command and its ordered name-value argument pairs, none by default.
 */
package com.welnonex.mobile.api

data class RosCommand(val command: String, val args: List<Pair<String, String>> = emptyList())
