/*
 * Carries the outcome of one login attempt as an immutable value; every field except success and
 * multiple is nullable, so callers must check each before use.
 */
package com.calderen.mywifi.api

import com.calderen.mywifi.models.Customer
import com.calderen.mywifi.utils.AccountSession

data class LoginResult(
    val success: Boolean,
    val token: String?,
    val customer: Customer?,
    val accounts: List<AccountSession>?,
    val multiple: Boolean,
    val message: String?
)
