/*
 * Lists OTT plans, takes payment for a chosen plan and confirms the subscription with the backend.
 * loadData fetches plans and the active subscription off the main thread, then builds one card per
 * plan on the main thread. A Subscribe button opens confirmSubscribe, then startOttPayment creates
 * an order and launchMellalix opens the checkout screen. The checkout result comes back through
 * mellalixLauncher to handlePaymentSuccess, which confirms the order using currentTxnId and then
 * reloads the list. The showLoading, showEmpty and showContent helpers switch which of the three
 * layouts is visible.
 */
package com.calderen.mywifi.ui.ott

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.mellalix.payment.kit.PWECheckoutActivity
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.calderen.mywifi.R
import com.calderen.mywifi.api.ApiClient
import com.calderen.mywifi.models.OttPlan
import com.calderen.mywifi.utils.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Host screen for the plan list and payment flow; the lateinit views are bound in onCreate before
 * anything reads them.
 */
class OttPlansActivity : AppCompatActivity() {
    private lateinit var session: SessionManager
    private lateinit var layoutLoading: LinearLayout
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var layoutContent: View
    lateinit var plansContainer: LinearLayout
    lateinit var cardActiveSubscription: View
    lateinit var tvActivePlanName: TextView
    lateinit var tvActiveExpiry: TextView

    private var pendingPlan: OttPlan? = null
    /**
     * Transaction id of the most recent order, set in startOttPayment before checkout opens and
     * read by handlePaymentSuccess; it stays empty until an order is created.
     */
    var currentTxnId: String = ""

    /**
     * Receives the checkout screen's result; it is registered in onCreate and used by
     * launchMellalix.
     */
    private lateinit var mellalixLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so content draws behind the system bars, which is why
        // applyStatusBarPadding adds inset padding to the header.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.onCreate(savedInstanceState)
        window.statusBarColor = getColor(R.color.purple_header)
        setContentView(R.layout.activity_ott_plans)
        session = SessionManager(this)

        layoutLoading = findViewById(R.id.layoutLoading)
        layoutEmpty = findViewById(R.id.layoutEmpty)
        layoutContent = findViewById(R.id.layoutContent)
        plansContainer = findViewById(R.id.plansContainer)
        cardActiveSubscription = findViewById(R.id.cardActiveSubscription)
        tvActivePlanName = findViewById(R.id.tvActivePlanName)
        tvActiveExpiry = findViewById(R.id.tvActiveExpiry)

        applyStatusBarPadding()
        findViewById<android.widget.Button>(R.id.btnBack).setOnClickListener { finish() }

        // Activity result launchers must be registered before the activity reaches STARTED, so
        // this happens here rather than when payment begins.
        mellalixLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val data = result.data
            // A result with no data intent is ignored, so no dialog is shown and the loading state
            // is not changed.
            if (data == null) { return@registerForActivityResult }
            val status = data.getStringExtra("result")
            val payResponse = data.getStringExtra("payment_response")
            // Only this exact status string counts as success; any other value, including null,
            // shows the failure dialog.
            if (status == "payment_successfull") {
                var easepayId = ""
                try {
                    // A null response is parsed as an empty string, which throws; the catch leaves
                    // easepayId empty and the order is still confirmed.
                    val obj = org.json.JSONObject(payResponse ?: "")
                    easepayId = obj.optString("easepayid", "")
                } catch (_: Exception) {}
                handlePaymentSuccess(easepayId)
            } else {
                showDialog("Payment Failed", "Payment was not completed. Please try again.")
            }
        }

        loadData()
    }

    private fun applyStatusBarPadding() {
        val header: LinearLayout = findViewById(R.id.headerLayout)
        ViewCompat.setOnApplyWindowInsetsListener(header) { view, insets ->
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Top padding is the status bar height plus 16dp converted to pixels, e.g. density
            // 2.75 gives 44px added to the inset.
            view.setPadding(view.paddingLeft, statusBars.top + (16 * resources.displayMetrics.density).toInt(), view.paddingRight, view.paddingBottom)
            insets
        }
    }

    fun loadData() {
        showLoading()
        // With no stored token the method returns with the loading layout still showing.
        val token = session.getToken() ?: return

        // Both requests run one after the other on the IO dispatcher, and every view change is
        // made inside withContext(Main).
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val plans = ApiClient.getOttPlans(token)
                val activeSubscription = ApiClient.getActiveOttSubscription(token)
                Log.d("OTT_DEBUG", "Plans received: ${plans.size}")

                withContext(Dispatchers.Main) {
                    // An empty plan list shows the empty layout, and the active subscription card
                    // is not updated.
                    if (plans.isEmpty()) {
                        showEmpty()
                        return@withContext
                    }

                    // Show active subscription card if exists
                    if (activeSubscription != null && activeSubscription.status == "active") {
                        cardActiveSubscription.visibility = View.VISIBLE
                        tvActivePlanName.text = activeSubscription.planName
                        tvActiveExpiry.text = "Expires: ${formatDate(activeSubscription.expiryDate)}"
                    } else {
                        cardActiveSubscription.visibility = View.GONE
                    }

                    // Old cards are cleared because loadData runs again after a successful payment
                    // and would otherwise duplicate them.
                    plansContainer.removeAllViews()
                    plans.forEach { plan ->
                        val card = layoutInflater.inflate(R.layout.item_ott_plan, plansContainer, false)
                        card.findViewById<TextView>(R.id.tvOttPlanName).text = plan.planName
                        card.findViewById<TextView>(R.id.tvOttValidity).text = "${plan.validityDays} Days"
                        // toInt drops any fractional part of the price, e.g. 199.9 is shown as
                        // ₹199; the confirm dialog uses the same rounding.
                        card.findViewById<TextView>(R.id.tvOttPrice).text = "₹${plan.price.toInt()}"

                        val chipGroup = card.findViewById<ChipGroup>(R.id.chipGroupServices)
                        // Any chips from the inflated layout are removed so that only this plan's
                        // services are shown.
                        chipGroup.removeAllViews()
                        plan.services.forEach { service ->
                            val chip = Chip(this@OttPlansActivity).apply {
                                text = service
                                textSize = 11f
                                // The chips are display only and do not react to taps or take
                                // focus.
                                isClickable = false
                                isFocusable = false
                                setChipBackgroundColorResource(R.color.chip_ott_bg)
                                setTextColor(getColor(R.color.chip_ott_text))
                                chipStrokeWidth = 0f
                            }
                            chipGroup.addView(chip)
                        }

                        card.findViewById<android.widget.Button>(R.id.btnSubscribe)
                            .setOnClickListener { confirmSubscribe(plan) }
                        plansContainer.addView(card)
                    }
                    showContent()
                }
            } catch (e: Exception) {
                Log.e("OTT_DEBUG", "Error: ${e.message}")
                withContext(Dispatchers.Main) { showEmpty() }
            }
        }
    }

    fun confirmSubscribe(plan: OttPlan) {
        AlertDialog.Builder(this)
            .setTitle("Subscribe to ${plan.planName}?")
            .setMessage("Plan: ${plan.planName}\nPrice: ₹${plan.price.toInt()}\nValidity: ${plan.validityDays} days\nIncludes: ${plan.services.joinToString(", ")}\n\nYou will be charged ₹${plan.price.toInt()}")
            .setPositiveButton("Pay ₹${plan.price.toInt()}") { _, _ -> startOttPayment(plan) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun startOttPayment(plan: OttPlan) {
        showLoading()
        // The plan is stored before the token check and the network call.
        pendingPlan = plan
        val token = session.getToken() ?: return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A null order means the backend did not create one, and the user sees an error
                // instead of the checkout screen.
                val order = ApiClient.createOttPaymentOrder(token, plan.id)
                withContext(Dispatchers.Main) {
                    if (order == null) {
                        showContent()
                        showDialog("Error", "Failed to create payment order. Please try again.")
                        return@withContext
                    }
                    // The txnid is stored before checkout opens because the result callback has no
                    // other access to it.
                    currentTxnId = order.txnid
                    showContent()
                    // Only the "mellalix" gateway value starts checkout; any other value shows an
                    // error.
                    if (order.payment_gateway == "mellalix") {
                        launchMellalix(order)
                    } else {
                        showDialog("Error", "No payment gateway configured.")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showContent()
                    showDialog("Error", "Network error: ${e.message}")
                }
            }
        }
    }

    fun launchMellalix(order: ApiClient.PaymentOrder) {
        // Checkout cannot start without an access key, so the user gets a dialog instead.
        if (order.access_key == null) {
            showDialog("Error", "Payment configuration missing.")
            return
        }
        // Any environment value other than "production", including null, runs checkout in test
        // mode.
        val payMode = if (order.mellalix_env == "production") "production" else "test"
        val intent = Intent(this, PWECheckoutActivity::class.java).apply {
            // If a checkout activity already exists in the task, it is brought to the front
            // instead of being started again.
            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            putExtra("access_key", order.access_key)
            putExtra("pay_mode", payMode)
        }
        mellalixLauncher.launch(intent)
    }

    private fun handlePaymentSuccess(easepayId: String) {
        val token = session.getToken() ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Errors from the confirmation call are ignored, so the success dialog appears
                // whether or not the backend call succeeds.
                ApiClient.confirmOttPayment(token, currentTxnId, easepayId)
            } catch (_: Exception) {}
            withContext(Dispatchers.Main) {
                // Pressing OK reloads the data, so the new active subscription card appears.
                showDialog("Subscription Activated! 🎉", "Your OTT plan has been activated. Enjoy streaming!") {
                    loadData() // Refresh to show active subscription
                }
            }
        }
    }

    /**
     * onOk runs only when OK is pressed; closing the dialog in any other way skips it.
     */
    fun showDialog(title: String, msg: String, onOk: (() -> Unit)? = null) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton("OK") { _, _ -> onOk?.invoke() }
            .show()
    }

    fun formatDate(dateStr: String?): String {
        if (dateStr == null) return "N/A"
        return try {
            // Takes the first ten characters as YYYY-MM-DD and reorders them to DD-MM-YYYY. A
            // string shorter than ten characters, or one with too few dashes, throws and is
            // returned unchanged.
            val parts = dateStr.substring(0, 10).split("-")
            "${parts[2]}-${parts[1]}-${parts[0]}"
        } catch (_: Exception) { dateStr }
    }

    /**
     * Exactly one of the three layouts is visible at a time, and each helper sets all three.
     */
    private fun showLoading() {
        layoutLoading.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE
        layoutContent.visibility = View.GONE
    }

    fun showEmpty() {
        layoutLoading.visibility = View.GONE
        layoutEmpty.visibility = View.VISIBLE
        layoutContent.visibility = View.GONE
    }

    fun showContent() {
        layoutLoading.visibility = View.GONE
        layoutEmpty.visibility = View.GONE
        layoutContent.visibility = View.VISIBLE
    }
}
