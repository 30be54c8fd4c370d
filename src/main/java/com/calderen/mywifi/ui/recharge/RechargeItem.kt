/*
 * Holds one recharge record as returned by the history request and shown by the recharge list.
 */
package com.calderen.mywifi.ui.recharge

data class RechargeItem(
    val id: Int,
    val planName: String,
    val amount: Double,
    val rechargeType: String,
    val newExpiry: String?,
    val createdAt: String,
    val paymentId: Int,
    val txnId: String,
    val razorpayId: String
)
