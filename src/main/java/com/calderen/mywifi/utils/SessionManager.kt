package com.calderen.mywifi.utils

import android.content.Context
import com.calderen.mywifi.models.Customer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The signed-in state, kept in SharedPreferences: the active account's token and customer, and
 * every account that the last sign-in returned, so that the dashboard can switch between them.
 * Customers are stored as JSON through Gson.
 */
class SessionManager(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun isLoggedIn(): Boolean = getToken() != null && getCustomer() != null

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun getCustomer(): Customer? =
        prefs.getString(KEY_CUSTOMER, null)?.let { gson.fromJson(it, Customer::class.java) }

    /**
     * Makes this account the active one. A stored account with the same token takes the new
     * customer data, so a profile refresh keeps the account list.
     */
    fun saveSession(token: String, customer: Customer) {
        val accounts = getAllAccounts().map { if (it.token == token) AccountSession(token, customer) else it }
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_CUSTOMER, gson.toJson(customer))
            .putString(KEY_ACCOUNTS, gson.toJson(accounts))
            .apply()
    }

    /** Stores every account that a sign-in returned. */
    fun saveAccounts(accounts: List<AccountSession>) {
        prefs.edit().putString(KEY_ACCOUNTS, gson.toJson(accounts)).apply()
    }

    fun getAllAccounts(): List<AccountSession> {
        val json = prefs.getString(KEY_ACCOUNTS, null) ?: return emptyList()
        return gson.fromJson(json, object : TypeToken<List<AccountSession>>() {}.type)
    }

    fun switchAccount(account: AccountSession) = saveSession(account.token, account.customer)

    fun clearSession() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS_NAME = "mywifi_session"
        const val KEY_TOKEN = "token"
        const val KEY_CUSTOMER = "customer"
        const val KEY_ACCOUNTS = "accounts"
    }
}
