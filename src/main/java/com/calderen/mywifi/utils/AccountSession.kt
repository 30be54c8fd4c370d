package com.calderen.mywifi.utils

import com.calderen.mywifi.models.Customer

/**
 * One signed-in account: the token that the API issued for it and its customer profile.
 */
data class AccountSession(
    val token: String,
    val customer: Customer
)
