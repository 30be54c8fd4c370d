/*
 * Shows the signed-in customer's plan, status, due balance and unread notification count, and
 * opens the recharge, Wi-Fi, add-on, notification and payment screens from its buttons. onCreate
 * sends the user to login when the session holds no customer; otherwise it draws from the stored
 * customer. onResume then fetches a fresh profile and unread count on the IO dispatcher and
 * applies them on the main thread. updateUI rebinds the due and renew buttons on every call, since
 * what they do depends on the customer's balance and due mode. All three payment launches use
 * request code 200, which onActivityResult answers with a dialog and, on success, another profile
 * fetch.
 */
package com.calderen.mywifi.ui.dashboard

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.calderen.mywifi.R
import com.calderen.mywifi.api.ApiClient
import com.calderen.mywifi.models.Customer
import com.calderen.mywifi.ui.login.LoginActivity
import com.calderen.mywifi.ui.notifications.NotificationsActivity
import com.calderen.mywifi.ui.ott.OttPlansActivity
import com.calderen.mywifi.ui.payment.RenewPlanActivity
import com.calderen.mywifi.ui.recharge.RechargeActivity
import com.calderen.mywifi.ui.wifi.WifiChangeActivity
import com.calderen.mywifi.update.AppUpdateManager
import com.calderen.mywifi.utils.AccountSession
import com.calderen.mywifi.utils.SessionManager

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DashboardActivity : AppCompatActivity() {

    /**
     * Created in onCreate before anything else reads it; every later method gets the token, stored
     * customer and saved accounts through it.
     */
    private lateinit var session: SessionManager

    /**
     * Lists each saved account as name and plan, with a check mark on the one whose id matches the
     * stored customer; picking that account again does nothing.
     */
    private fun showAccountSwitcher(accounts: List<AccountSession>) {
        val currentId = session.getCustomer()?.id
        val labels = accounts.map { account ->
            val active = if (account.customer.id == currentId) "✓ " else ""
            "$active${account.customer.name} — ${account.customer.planName ?: "No Plan"}"
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Switch Account")
            .setItems(labels) { _, idx ->
                val target = accounts[idx]
                if (target.customer.id == currentId) return@setItems
                // Switching first means refreshProfile reads the new account's token, and a fetch
                // still running for the old token is dropped by its token check. The redraw below
                // shows the switched-in stored customer at once, and the fetch redraws again when
                // it returns.
                session.switchAccount(target)
                refreshProfile()
                session.getCustomer()?.let { updateUI(it) }
            }
            .show()
    }

    /**
     * Registered as a property initializer so it exists before the activity is started, which
     * registerForActivityResult requires. Only a denial leads to a dialog; a grant needs no
     * follow-up.
     */
    private val notifPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted) {
            AlertDialog.Builder(this)
                .setTitle("Notifications Disabled")
                .setMessage("You won't receive plan expiry alerts. Enable notifications in Settings to stay informed.")
                .setPositiveButton("OK", null)
                .show()
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions grant it at
        // install, so nothing is asked there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        // After an earlier denial the system asks for an explanation first, so the request is
        // launched only if the user taps Allow; otherwise the system prompt is shown directly.
        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            AlertDialog.Builder(this)
                .setTitle("Enable Notifications")
                .setMessage("Allow NetFlow to send you plan expiry reminders and payment alerts.")
                .setPositiveButton("Allow") { _, _ ->
                    notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                .setNegativeButton("Not Now", null)
                .show()
        } else {
            notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and on every return to the screen, so coming back from payment,
        // Wi-Fi or notification screens picks up changes made on the server.
        refreshProfile()
        refreshNotificationBadge()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        session = SessionManager(this)

        // Without a stored customer there is nothing to draw, so this clears the session, opens
        // login and returns before any view is bound.
        if (session.getCustomer() == null) {
            logout()
            return
        }

        requestNotificationPermission()

        // Check for app updates
        AppUpdateManager.checkForUpdate(this)

        session.getCustomer()?.let { updateUI(it) }

        findViewById<Button>(R.id.btnNotifications).setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.btnHistory).setOnClickListener {
            startActivity(Intent(this, RechargeActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.btnWifi).setOnClickListener {
            startActivity(
                Intent(this, WifiChangeActivity::class.java).apply {
                    putExtra("customer_name", session.getCustomer()?.name ?: "")
                }
            )
        }

        findViewById<Button>(R.id.btnLogout).setOnClickListener { logout() }

        // Account name in header — tapping shows switcher if multiple accounts saved
        if (session.getAllAccounts().size > 1) {
            val tvName = findViewById<TextView>(R.id.tvName)
            tvName.text = "${session.getCustomer()?.name} ▾"
            tvName.setOnClickListener { showAccountSwitcher(session.getAllAccounts()) }
        }

    }

    private fun refreshProfile() {
        val token = session.getToken() ?: return
        // Runs on the activity's scope, which is cancelled when the activity is destroyed. Any
        // failure, and a null profile, leave the current view unchanged.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val updated = ApiClient.fetchProfile(token)
                // A profile that lands after the user switched to another account is dropped, so
                // the switch stays.
                if (updated != null) withContext(Dispatchers.Main) {
                    if (session.getToken() != token) return@withContext
                    session.saveSession(token, updated)
                    updateUI(updated)
                }
            } catch (_: Exception) {}
        }
    }

    private fun updateUI(c: Customer) {
        // Greeting follows the local hour: 9 gives Morning, 12 through 16 give Afternoon, and 17
        // onward gives Evening.
        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        val greeting = when {
            hour < 12 -> "Good Morning,"
            hour < 17 -> "Good Afternoon,"
            else      -> "Good Evening,"
        }
        findViewById<TextView>(R.id.tvGreeting).text = greeting
        findViewById<TextView>(R.id.tvName).text =
            if (session.getAllAccounts().size > 1) "${c.name} ▾" else c.name
        findViewById<TextView>(R.id.tvPlanName).text = c.planName ?: "No Plan"
        findViewById<TextView>(R.id.tvSpeed).text    = c.planSpeed ?: "N/A"
        findViewById<TextView>(R.id.tvExpiry).text   = formatDate(c.expiryDate)

        findViewById<Button>(R.id.btnNotifications).setOnClickListener {
            updateNotificationBadge(0)
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        val todayStr  = LocalDate.now().toString()
        val expiryStr = c.expiryDate ?: ""
        // Dates in YYYY-MM-DD form compare as strings in date order, so an expiry one day before
        // today counts as Expired and an expiry of today does not. A null expiry becomes the empty
        // string, which sorts before any date, so it also shows Expired. Expiry is checked before
        // isActive.
        val expired   = expiryStr < todayStr
        val status    = when {
            expired -> "Expired"
            c.isActive != 1 -> "Inactive"
            else    -> "Active"
        }
        findViewById<TextView>(R.id.tvStatus).apply {
            text = status
            // The colour follows the label, so Inactive is the only status shown in the warning
            // colour.
            setTextColor(when (status) {
                "Active"  -> getColor(R.color.success)
                "Expired" -> getColor(R.color.danger)
                else      -> getColor(R.color.warning)
            })
        }

        // ── Due balance card ──────────────────────────────────────────────────
        val dueAmount   = c.balanceDue ?: 0.0
        val isDueOnly   = c.duePaymentMode == "due_only"
        // A null balance counts as zero and hides the card. The amount is truncated rather than
        // rounded, so 499.9 shows as Rs.499. The two modes differ only in the recharge_type extra
        // sent to RenewPlanActivity.
        if (dueAmount > 0) {
            findViewById<CardView>(R.id.cardDue).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvDueAmount).text = "Rs.${dueAmount.toInt()}"
            if (isDueOnly) {
                findViewById<Button>(R.id.btnPayDue).setOnClickListener {
                    // All payment launches share request code 200, so onActivityResult handles
                    // due, due_only, advance and renewal payments alike.
                    startActivityForResult(
                        Intent(this@DashboardActivity, RenewPlanActivity::class.java)
                            .putExtra("recharge_type", "due_only"),
                        200
                    )
                }
            } else {
                findViewById<Button>(R.id.btnPayDue).setOnClickListener {
                    startActivityForResult(
                        Intent(this@DashboardActivity, RenewPlanActivity::class.java)
                            .putExtra("recharge_type", "due"),
                        200
                    )
                }
            }
        } else {
            findViewById<CardView>(R.id.cardDue).visibility = View.GONE
        }

        findViewById<LinearLayout>(R.id.btnRenew).setOnClickListener {
            // due_only: must clear outstanding due — no exceptions
            if (isDueOnly && dueAmount > 0) {
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Due Payment Pending")
                    .setMessage("Please clear your outstanding due of ₹${dueAmount.toInt()} first.")
                    .setPositiveButton("OK", null).show()
                return@setOnClickListener
            }
            // Any positive due blocks renewal in either mode; the two branches differ only in
            // dialog wording, so the launch below is reached only with no due.
            if (dueAmount > 0) {
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Due Pending ₹${dueAmount.toInt()}")
                    .setMessage("Please clear your outstanding due of ₹${dueAmount.toInt()} first before renewing.")
                    .setPositiveButton("OK", null)
                    .show()
                return@setOnClickListener
            }
            // Plan still active → advance renewal
            val isAdvance = c.expiryDate != null && c.expiryDate >= LocalDate.now().toString()
            startActivityForResult(
                Intent(this@DashboardActivity, RenewPlanActivity::class.java)
                    .putExtra("recharge_type", if (isAdvance) "advance" else "renewal"),
                200
            )
        }

        findViewById<LinearLayout>(R.id.btnAddons).setOnClickListener {
            startActivity(Intent(this, OttPlansActivity::class.java))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200) {
            // Only RESULT_PAYMENT_SUCCESS counts as success; every other result code returned for
            // request 200 shows the failure dialog.
            if (resultCode == RenewPlanActivity.RESULT_PAYMENT_SUCCESS) {
                // The fetched profile then redraws the balance, expiry and status through
                // updateUI.
                refreshProfile()
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Payment Successful!")
                    .setMessage("Your payment was completed successfully.")
                    .setPositiveButton("OK", null).show()
            } else {
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Payment Failed")
                    .setMessage("Payment was not completed. Please try again.")
                    .setPositiveButton("OK", null).show()
            }
        }
    }

    /**
     * Takes the first ten characters as YYYY-MM-DD and reorders them to DD-MM-YYYY, dropping any
     * time part that follows. Null gives N/A. A string shorter than ten characters, or one with
     * fewer than three hyphen-separated parts, throws inside the try and is returned unchanged.
     */
    private fun formatDate(dateStr: String?): String {
        if (dateStr == null) return "N/A"
        return try {
            val dt = dateStr.substring(0, 10).split("-")
            "${dt[2]}-${dt[1]}-${dt[0]}"
        } catch (e: Exception) { dateStr }
    }

    private fun updateNotificationBadge(count: Int) {
        val badge = findViewById<TextView>(R.id.tvNotifBadge)
        if (count > 0) {
            badge.visibility = View.VISIBLE
            // Counts above 99 are capped as 99+; zero or a negative count hides the badge.
            badge.text = if (count > 99) "99+" else count.toString()
        } else {
            badge.visibility = View.GONE
        }
    }

    private fun refreshNotificationBadge() {
        val token = session.getToken() ?: return
        // Any failure in the fetch is swallowed, so the badge keeps whatever it showed before.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val count = ApiClient.getUnreadCount(token)
                withContext(Dispatchers.Main) { updateNotificationBadge(count) }
            } catch (_: Exception) {}
        }
    }

    private fun logout() {
        // The session is cleared before LoginActivity starts, and finish removes the dashboard
        // from the back stack so Back does not return to it.
        session.clearSession()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
