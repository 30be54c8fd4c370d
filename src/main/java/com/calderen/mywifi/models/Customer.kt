/*
 * Customer profile read from JSON with Gson: SerializedName maps snake_case keys onto camelCase
 * properties, and every field other than id, name and phone may be null.
 */
package com.calderen.mywifi.models

import com.google.gson.annotations.SerializedName

/**
 * The "normal" default on duePaymentMode applies only when Kotlin code calls the constructor
 * without that argument; Gson can build this class without running the constructor, so a missing
 * JSON key may leave the field null.
 */
data class Customer(
    val id: Int,
    val name: String,
    val phone: String,
    val email: String?,
    val address: String?,
    @SerializedName("expiry_date") val expiryDate: String?,
    @SerializedName("plan_name") val planName: String?,
    @SerializedName("plan_speed") val planSpeed: String?,
    @SerializedName("plan_price") val planPrice: Double?,
    @SerializedName("balance_due") val balanceDue: Double?,
    @SerializedName("router_brand") val routerBrand: String?,
    @SerializedName("isp_server_id") val ispServerId: Int?,
    @SerializedName("is_active") val isActive: Int?,
    @SerializedName("plan_id") val planId: Int?,
    @SerializedName("wifi_ssid") val wifiSsid: String?,
    @SerializedName("franchise_id") val franchiseId: Int?,
    @SerializedName("mac_address") val macAddress: String?,
    @SerializedName("due_payment_mode") val duePaymentMode: String? = "normal"
)
