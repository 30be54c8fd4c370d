/*
 * Takes the user through paying for a plan renewal or an advance recharge. On create it shows a
 * loading layout and asks the server for a payment order. If the order names the "mellalix"
 * gateway, it launches that gateway's checkout activity. The checkout result returns to a launcher
 * registered in onCreate. On success the transaction id saved from the order is confirmed with the
 * server and the activity finishes with RESULT_PAYMENT_SUCCESS; otherwise it finishes with
 * RESULT_PAYMENT_FAILED. currentTxnId links order creation to confirmation, so confirmation relies
 * on the order step having run first.
 */
package com.calderen.mywifi.ui.payment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.mellalix.payment.kit.PWECheckoutActivity
import com.calderen.mywifi.R
import com.calderen.mywifi.api.ApiClient
import com.calderen.mywifi.utils.SessionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class RenewPlanActivity : AppCompatActivity() {

    private lateinit var session: SessionManager

    /**
     * Set from the created order and read when the payment is confirmed; it stays empty until an
     * order arrives.
     */
    private var currentTxnId = ""
    /**
     * Falls back to "renewal" when the intent has no EXTRA_RECHARGE_TYPE. It chooses the screen
     * title and is sent to the server with the order.
     */
    private var rechargeType = "renewal"

    private lateinit var layoutLoading: LinearLayout
    private lateinit var mellalixLauncher: ActivityResultLauncher<Intent>

    companion object {
        const val EXTRA_RECHARGE_TYPE     = "recharge_type"   // "renewal" | "advance"
        // Returned to the caller through setResult. The back button and any checkout outcome other
        // than success both give RESULT_PAYMENT_FAILED.
        const val RESULT_PAYMENT_SUCCESS  = 100
        const val RESULT_PAYMENT_FAILED   = 101
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = resources.getColor(R.color.purple_header, theme)
        setContentView(R.layout.activity_renew_plan)

        session      = SessionManager(this)
        rechargeType = intent.getStringExtra(EXTRA_RECHARGE_TYPE) ?: "renewal"

        layoutLoading = findViewById(R.id.layoutLoading)

        findViewById<TextView>(R.id.tvTitle).text =
            if (rechargeType == "advance") "Advance Recharge" else "Renew Plan"

        findViewById<Button>(R.id.btnBack).setOnClickListener {
            setResult(RESULT_PAYMENT_FAILED)
            finish()
        }

        // The web view and progress bar in the layout are hidden, and the loading layout is shown
        // while the order is being created.
        makeWebViewInvisible()
        layoutLoading.visibility = View.VISIBLE

        // Register Mellalix result launcher
        mellalixLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data     = result.data ?: return@registerForActivityResult
            // The checkout reports its outcome in the "result" extra, and only the exact value
            // "payment_successfull" counts as success.
            val payResult = data.getStringExtra("result")
            val payResponse = data.getStringExtra("payment_response") ?: ""
            if (payResult == "payment_successfull") {
                // The gateway payment id is read from the response JSON. Empty or malformed JSON
                // gives an empty id instead of throwing.
                val easepayId = try { JSONObject(payResponse).optString("easepayid","") } catch (e: Exception) { "" }
                handleMellalixSuccess(easepayId)
            } else {
                setResult(RESULT_PAYMENT_FAILED)
                finish()
            }
        }

        // Runs after the launcher is registered, because startMellalixPayment launches it, and
        // registerForActivityResult has to be called before the activity is started.
        createOrderAndPay()
    }

    private fun makeWebViewInvisible() {
        findViewById<View>(R.id.webView).visibility   = View.GONE
        findViewById<View>(R.id.progressBar).visibility = View.GONE
    }

    private fun createOrderAndPay() {
        val token = session.getToken() ?: return
        // The network call runs on the IO dispatcher; every view change switches back to Main
        // through withContext.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // When no customer or plan id is stored, 1 is sent as the plan id.
                val planId = session.getCustomer()?.planId ?: 1
                val order  = ApiClient.createPaymentOrder(token, planId, rechargeType)
                withContext(Dispatchers.Main) {
                    if (order == null) { showError("Failed to create order. Please try again."); return@withContext }
                    currentTxnId = order.txnid
                    layoutLoading.visibility = View.GONE
                    // Only the "mellalix" gateway is handled; any other value ends in the error
                    // dialog.
                    when (order.payment_gateway) {
                        "mellalix"  -> startMellalixPayment(order)
                        else        -> showError("No payment gateway configured.")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { showError("Network error: ${e.message}") }
            }
        }
    }

    private fun startMellalixPayment(order: ApiClient.PaymentOrder) {
        val accessKey = order.access_key ?: run { showError("MellaLix payment configuration missing."); return }
        // Any value other than "production", including null, selects test mode.
        val payMode   = if (order.mellalix_env == "production") "production" else "test"
        val intent = Intent(this, PWECheckoutActivity::class.java).apply {
            // REORDER_TO_FRONT brings an existing checkout activity forward instead of stacking a
            // second one.
            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            putExtra("access_key", accessKey)
            putExtra("pay_mode", payMode)
        }
        mellalixLauncher.launch(intent)
    }

    private fun handleMellalixSuccess(easepayId: String) {
        val token = session.getToken() ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // Success is reported to the caller whether or not this confirmation call throws.
            try { ApiClient.confirmUpiPayment(token, currentTxnId, "success", easepayId) } catch (_: Exception) {}
            withContext(Dispatchers.Main) {
                setResult(RESULT_PAYMENT_SUCCESS)
                finish()
            }
        }
    }

    /**
     * Hides the loading layout and shows a dialog; OK finishes the activity without setting a
     * result code.
     */
    private fun showError(message: String) {
        layoutLoading.visibility = View.GONE
        AlertDialog.Builder(this)
            .setTitle("Error")
            .setMessage(message)
            .setPositiveButton("OK") { _,_ -> finish() }
            .show()
    }
}
