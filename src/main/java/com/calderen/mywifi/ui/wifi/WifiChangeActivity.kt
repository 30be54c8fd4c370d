/*
 * Lets a signed-in customer view their current WiFi name and the status of a WiFi change request,
 * and submit a new name and password. loadCurrentStatus runs on each create and resume: it fetches
 * the profile and request status on the IO dispatcher, then switches to the main thread to show
 * the stored SSID, prefill the name field and call updateStatusUI. submitWifiChange checks the
 * form, disables the button and sends the request off the main thread. It then shows a submitted
 * card or an error and turns the button back on. Both network paths read the token from
 * SessionManager and stop early if there is none.
 */
package com.calderen.mywifi.ui.wifi

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.calderen.mywifi.R
import com.calderen.mywifi.api.ApiClient
import com.calderen.mywifi.utils.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WifiChangeActivity : AppCompatActivity() {

    private lateinit var session: SessionManager

    /**
     * View references are filled in onCreate by findViewById and are read by every later method,
     * so they must not be touched before setContentView.
     */
    private lateinit var tvCurrentSsid:   TextView
    private lateinit var cardStatus:      CardView
    private lateinit var tvStatusTitle:   TextView
    private lateinit var tvStatusMsg:     TextView
    private lateinit var cardForm:        CardView
    private lateinit var etNewSsid:       EditText
    private lateinit var etNewPassword:   EditText
    private lateinit var tvError:         TextView
    private lateinit var btnSubmit:       Button

    override fun onCreate(savedInstanceState: Bundle?) {
        // Lets content draw under the system bars, which is why applyStatusBarPadding must push
        // the header down by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_change)

        applyStatusBarPadding()

        session = SessionManager(this)

        tvCurrentSsid = findViewById(R.id.tvCurrentSsid)
        cardStatus    = findViewById(R.id.cardStatus)
        tvStatusTitle = findViewById(R.id.tvStatusTitle)
        tvStatusMsg   = findViewById(R.id.tvStatusMsg)
        cardForm      = findViewById(R.id.cardForm)
        etNewSsid     = findViewById(R.id.etNewSsid)
        etNewPassword = findViewById(R.id.etNewPassword)
        tvError       = findViewById(R.id.tvError)
        btnSubmit     = findViewById(R.id.btnSubmit)

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        // onResume also calls this right after onCreate, so the first launch runs two fetches and
        // whichever finishes last sets the views.
        loadCurrentStatus()

        btnSubmit.setOnClickListener { submitWifiChange() }
    }

    private fun applyStatusBarPadding() {
        val header = findViewById<LinearLayout>(R.id.headerLayout)
        // Top padding becomes status bar height plus 16dp. For example, with density 2.75 and a
        // 63px bar, that is 63 + 44 = 107px. The side and bottom padding are kept.
        ViewCompat.setOnApplyWindowInsetsListener(header) { view, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val dp16 = (16 * resources.displayMetrics.density).toInt()
            view.setPadding(
                view.paddingLeft,
                statusBarHeight + dp16,
                view.paddingRight,
                view.paddingBottom
            )
            // Returns the insets unconsumed so views below the header still receive them.
            insets
        }
    }

    override fun onResume() {
        super.onResume()
        loadCurrentStatus()
    }

    private fun loadCurrentStatus() {
        // With no saved token nothing is fetched, and the views keep their layout defaults.
        val token = session.getToken() ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val customer   = ApiClient.fetchProfile(token)
                val wifiStatus = ApiClient.getWifiStatus(token)

                withContext(Dispatchers.Main) {
                    // ── DISPLAY: show the SSID exactly as stored ──
                    val fullSsid = customer?.wifiSsid ?: "Not configured"
                    tvCurrentSsid.text = fullSsid

                    // Takes the first word of the passed-in name, so " Jane Doe " gives "Jane". A
                    // missing extra gives an empty string.
                    val firstName = intent.getStringExtra("customer_name")
                        ?.trim()?.split(" ")?.firstOrNull().orEmpty()

                    // ── PREFILL: keep only the part after the "-4G" / "-5G" band marker ──
                    val baseSsid = when {
                        // Checks run top to bottom, so the first match wins. "Home-5G Alice" gives
                        // "Alice", "Net-4GBob" gives "Bob", and in "A-4G B-5G C" the 4G marker
                        // wins, leaving "B-5G C".
                        fullSsid.contains("-4G ") -> fullSsid.substringAfter("-4G ")
                        fullSsid.contains("-5G ") -> fullSsid.substringAfter("-5G ")
                        fullSsid.contains("-4G")  -> fullSsid.substringAfter("-4G")
                        fullSsid.contains("-5G")  -> fullSsid.substringAfter("-5G")
                        else                      -> fullSsid
                    }.trim()

                    // Fall back to the customer's first name when no usable SSID is stored
                    val displaySsid =
                        if (baseSsid.isNotEmpty() && baseSsid != "Not configured") baseSsid else firstName

                    // Prefills the editable name field only; the full stored SSID stays in
                    // tvCurrentSsid.
                    etNewSsid.setText(displaySsid)
                    updateStatusUI(wifiStatus)
                }
            } catch (e: Exception) {
                // Load failures are only logged, so the screen keeps whatever it showed before.
                e.printStackTrace()
            }
        }
    }

    private fun updateStatusUI(status: Map<String, Any?>?) {
        // A null map means there is no status to show, so only the form is visible.
        if (status == null || status["status"] == "none") {
            cardStatus.visibility = View.GONE
            cardForm.visibility   = View.VISIBLE
            return
        }

        when (status["status"] as? String) {
            "pending" -> {
                cardStatus.visibility = View.VISIBLE
                // While a request is pending, the form is hidden, so no second request can be made
                // from this screen.
                cardForm.visibility   = View.GONE   // hide form when pending
                tvStatusTitle.text    = "⏳ Request Pending"
                tvStatusTitle.setTextColor(getColor(R.color.warning))
                tvStatusMsg.text      = "Your WiFi password is being processed. This may take 2-5 minutes. Please wait..."
            }
            "confirmed" -> {
                cardStatus.visibility = View.VISIBLE
                cardForm.visibility   = View.VISIBLE
                tvStatusTitle.text    = "✅ WiFi Password changed request submitted successfully!"
                tvStatusTitle.setTextColor(getColor(R.color.success))
                tvStatusMsg.text      = "Your WiFi Password has been updated for both 2.4GHz and 5GHz bands. Please reconnect all devices."
            }
            "failed" -> {
                cardStatus.visibility = View.VISIBLE
                cardForm.visibility   = View.VISIBLE
                tvStatusTitle.text    = "❌ WiFi Password change Failed"
                tvStatusTitle.setTextColor(getColor(R.color.danger))
                // A missing or non-string reason falls back to "Unknown error".
                val reason = status["failure_reason"] as? String ?: "Unknown error"
                tvStatusMsg.text      = "Failed: $reason\nPlease try again or contact your ISP."
            }
            else -> {
                cardStatus.visibility = View.GONE
                cardForm.visibility   = View.VISIBLE
            }
        }
    }

    private fun submitWifiChange() {
        // The name is trimmed but the password is not, so spaces count toward its length.
        val newSsid     = etNewSsid.text.toString().trim()
        val newPassword = etNewPassword.text.toString()

        if (newSsid.isEmpty()) {
            showError("Please enter a new  WiFi name")
            return
        }
        // A 7-character password is rejected and an 8-character one is accepted.
        if (newPassword.length < 8) {
            showError("Password must be at least 8 characters")
            return
        }
        hideError()

        val token = session.getToken() ?: return
        // Disabling the button blocks repeat taps while the request is in flight. The finally
        // block turns it back on.
        btnSubmit.isEnabled = false
        btnSubmit.text      = "Submitting..."

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val success = ApiClient.requestWifiChange(token, newSsid, newPassword)

                withContext(Dispatchers.Main) {
                    if (success) {
                        cardStatus.visibility = View.VISIBLE
                        // Hides the form to match the pending state that updateStatusUI shows on
                        // the next load.
                        cardForm.visibility   = View.GONE
                        tvStatusTitle.text    = "⏳ Request Submitted!"
                        tvStatusTitle.setTextColor(getColor(R.color.warning))
                        tvStatusMsg.text      = "Your new WiFi password request has been submitted. It will be processed in few minutes."
                        etNewSsid.setText("")
                        etNewPassword.setText("")
                    } else {
                        showError("Failed to submit request. Please try again.")
                    }
                }
            } catch (e: Exception) {
                // The exception message is shown as is; if it is null, the text reads "Error:
                // null".
                withContext(Dispatchers.Main) { showError("Error: ${e.message}") }
            } finally {
                // Runs after both success and failure, so the button always returns to "Submit",
                // even when the form is hidden.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text      = "Submit"
                }
            }
        }
    }

    private fun showError(msg: String) {
        tvError.text       = msg
        tvError.visibility = View.VISIBLE
    }

    private fun hideError() { tvError.visibility = View.GONE }
}
