/*
 * Immutable OTT plan with its price, validity in days and included services.
 */
package com.calderen.mywifi.models

data class OttPlan(
    val id: Int,
    val planName: String,
    val price: Double,
    val validityDays: Int,
    val services: List<String>
)
