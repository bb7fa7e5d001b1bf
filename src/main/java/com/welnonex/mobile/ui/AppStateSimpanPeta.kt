/*
 * Saves list snapshots of fiberNodes or customers through prefs; nothing is saved when prefs is
 * null.
 */
package com.welnonex.mobile.ui

internal suspend fun AppState.simpanFiberNodes() { prefs?.saveFiberNodes(fiberNodes.toList()) }

internal suspend fun AppState.simpanCustomers() { prefs?.saveCustomers(customers.toList()) }
