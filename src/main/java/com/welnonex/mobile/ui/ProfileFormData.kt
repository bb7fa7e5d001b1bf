/*
 * Holds profile form values as raw String text, even numeric-looking fields such as price,
 * validity and rateLimit.
 */
package com.welnonex.mobile.ui

data class ProfileFormData(
    val name: String,
    val sharedUsers: String,
    val rateLimit: String,
    val expMode: String,
    val validity: String,
    val price: String,
    val sellingPrice: String,
    val lockUser: String,
    val addressPool: String,
    val parentQueue: String,
)
