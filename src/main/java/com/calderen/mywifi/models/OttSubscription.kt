/*
 * Immutable record of one OTT subscription, with its dates and status kept as raw strings.
 */
package com.calderen.mywifi.models

data class OttSubscription(
    val id: Int,
    val planId: Int,
    val planName: String,
    val startDate: String,
    val expiryDate: String,
    val status: String
)
