/*
 * Signs a customer in by phone and password off the main thread, then either opens the dashboard
 * on the returned account or, when the response sets multiple, lets the user pick one from a
 * dialog. Both paths save the returned account list through SessionManager first, so the dashboard
 * can switch between accounts later. openDashboard makes the chosen account active before starting
 * the dashboard, then finishes this screen. Failures show a dialog: either a response without
 * success, token or customer, or a thrown exception.
 */
package com.calderen.mywifi.ui.login

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.calderen.mywifi.R
import com.calderen.mywifi.api.ApiClient
import com.calderen.mywifi.ui.dashboard.DashboardActivity
import com.calderen.mywifi.utils.AccountSession
import com.calderen.mywifi.utils.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private lateinit var session: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        session = SessionManager(this)

        val etPhone = findViewById<EditText>(R.id.etPhone)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val btnLogin = findViewById<Button>(R.id.btnLogin)

        btnLogin.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            val password = etPassword.text.toString()
            // Disabling the button stops a second tap from starting a parallel sign-in while one
            // is running; the success path and the catch both turn it back on.
            btnLogin.isEnabled = false
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val result = ApiClient.login(phone, password)
                    withContext(Dispatchers.Main) {
                        btnLogin.isEnabled = true
                        // A null account list becomes an empty one, so saveAccounts still stores a
                        // list.
                        val accounts = result.accounts.orEmpty()
                        // Token and customer are only set on success, so success and multiple
                        // are checked before either is read.
                        when {
                            !result.success || result.token == null || result.customer == null ->
                                showError(result.message ?: "Login failed")
                            // Nothing is made active here; the user's pick in chooseAccount does
                            // that through openDashboard.
                            result.multiple -> {
                                session.saveAccounts(accounts)
                                chooseAccount(accounts)
                            }
                            else -> {
                                session.saveAccounts(accounts)
                                openDashboard(AccountSession(result.token, result.customer))
                            }
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        btnLogin.isEnabled = true
                        showError("Error: ${e.message}")
                    }
                }
            }
        }
    }

    private fun chooseAccount(accounts: List<AccountSession>) {
        // Labels keep the order of accounts, so the dialog's index maps straight back to the same
        // entry. "No Plan" stands in for a null planName.
        val labels = accounts.map { "${it.customer.name} — ${it.customer.planName ?: "No Plan"}" }
            .toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Choose Account")
            .setItems(labels) { _, idx -> openDashboard(accounts[idx]) }
            .show()
    }

    private fun openDashboard(account: AccountSession) {
        // The chosen token and customer are written before the dashboard starts, so it reads this
        // account; finish takes the login screen off the back stack.
        session.switchAccount(account)
        startActivity(Intent(this, DashboardActivity::class.java))
        finish()
    }

    private fun showError(message: String) {
        AlertDialog.Builder(this)
            .setTitle("Login Failed")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }
}
