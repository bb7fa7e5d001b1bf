/*
 * Holds billing script and scheduler state, with defaults meaning nothing is installed.
 */
package com.welnonex.mobile.data

data class BillingAutomationStatus(
    val scriptInstalled: Boolean = false, val gracePeriod: Int = 3,
    val runCount: String = "0", val lastStarted: String = "",
    val schedulerExists: Boolean = false, val schedulerId: String = "",
    val schedulerDisabled: Boolean = true, val schedulerInterval: String = "",
    val nextRun: String = "") {
    /**
     * True only when the script and scheduler exist and the scheduler is enabled, so the defaults
     * give false.
     */
    val active get() = scriptInstalled && schedulerExists && !schedulerDisabled
}
