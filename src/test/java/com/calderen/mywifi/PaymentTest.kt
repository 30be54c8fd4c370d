/*
 * Runs payments end to end under Robolectric. The dashboard or OTT screen starts a screen for a
 * result, and RenewPlanActivity starts the checkout. The test plays the pay page by calling its
 * JavaScript status interface, then hands each result back up the chain with passResult, because
 * every activity here is built separately. Other tests cover the checkout's own handling: bad
 * parameters and no network, a delayed result after a page error, that only gateway pages may
 * report a status, cancelling on back, how links are routed to apps, and PDF receipts.
 */
package com.calderen.mywifi

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Base64
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import com.calderen.mywifi.api.ApiClient
import com.calderen.mywifi.ui.dashboard.DashboardActivity
import com.calderen.mywifi.ui.ott.OttPlansActivity
import com.calderen.mywifi.ui.payment.RenewPlanActivity
import com.mellalix.payment.kit.PWECheckoutActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import com.mellalix.payment.kit.R as KitR

class PaymentTest : AppTest() {

    private fun ddMMyyyy(date: LocalDate) = date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))

    /** The request intent with which [caller] started [screen] for a result. */
    private fun startedBy(caller: Activity, screen: Class<*>): Intent {
        var request: Intent? = null
        // The caller starts the next screen only after its background work, so this polls. Each
        // poll takes one started intent, and unrelated launches are passed over until the wanted
        // class appears.
        waitFor("${screen.simpleName} started") {
            request = shadowOf(caller).nextStartedActivityForResult?.intent
            request?.component?.className == screen.name
        }
        return request!!
    }

    private fun checkout(intent: Intent) = launch<PWECheckoutActivity>(intent)

    /** Shows [url] in the checkout's WebView, as the WebView reports a page that it opens. */
    private fun openPage(checkout: PWECheckoutActivity, url: String) {
        val web = checkout.findViewById<WebView>(KitR.id.webview_pwe_payment)
        // Calling the client's onPageStarted directly is how the test tells the checkout which
        // page is open; whether a status call is accepted depends on that URL.
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
    }

    /** The pay page's status interface, once the checkout has opened the page it loaded. */
    private fun page(checkout: PWECheckoutActivity): PWECheckoutActivity.PWEPaymentStatus {
        val web = checkout.findViewById<WebView>(KitR.id.webview_pwe_payment)
        // Reporting the last loaded URL marks the gateway's own page as open, so calls on the
        // returned interface count.
        openPage(checkout, shadowOf(web).lastLoadedUrl)
        return shadowOf(web).getJavascriptInterface("PwePayStatus") as PWECheckoutActivity.PWEPaymentStatus
    }

    private fun result(activity: Activity) = shadowOf(activity).resultIntent?.getStringExtra("result")

    /** Pays from a dashboard button through RenewPlanActivity and the checkout; gives the dialog's title. */
    private fun payFromDashboard(button: Int, status: String, type: String): String {
        val dashboard = launch<DashboardActivity>()
        dashboard.findViewById<View>(button).performClick()
        val renewRequest = startedBy(dashboard, RenewPlanActivity::class.java)
        assertEquals(type, renewRequest.getStringExtra("recharge_type"))
        val renew = launch<RenewPlanActivity>(renewRequest)
        val payRequest = startedBy(renew, PWECheckoutActivity::class.java)
        // Test mode sends the checkout to TEST_BASE_URL. AppTest's stub getter sets
        // mellalix.pay.url to the stub before PWEStaticDataModel loads, so the URL check below can
        // name the stub.
        assertEquals("test", payRequest.getStringExtra("pay_mode"))
        val accessKey = payRequest.getStringExtra("access_key")
        val checkout = checkout(payRequest)
        val url = shadowOf(checkout.findViewById<WebView>(KitR.id.webview_pwe_payment)).lastLoadedUrl
        assertTrue(url, url.startsWith("${stub.baseUrl()}/v2/pay/$accessKey?"))

        // A status payload from the gateway page should make the checkout finish at once.
        page(checkout).onResponse("""{"status":"$status","easepayid":"EP-$type"}""")
        assertTrue(checkout.isFinishing)
        // Results go up the chain by hand: checkout to renew screen, then renew screen to
        // dashboard, each with the request intent that started it.
        passResult(checkout, renew, payRequest)
        waitFor("renew result") { renew.isFinishing }
        passResult(renew, dashboard, renewRequest)
        val title = if (status == "success") "Payment Successful!" else "Payment Failed"
        dialogWith(title)
        if (status == "success") {
            // On success, the test fetches the server's current profile and waits until both the
            // stored customer and the shown expiry match it.
            val held = ApiClient.fetchProfile(session.getToken()!!)!!
            waitFor("refreshed profile") { session.getCustomer() == held && dashboard.text(R.id.tvExpiry) == ddMMyyyy(LocalDate.parse(held.expiryDate)) }
        }
        return title
    }

    @Test
    fun renewalAdvanceAndDuesArePaidAndApplied() {
        signIn("9000000001", "asha@123")
        payFromDashboard(R.id.btnRenew, "success", "advance")
        // The advance renewal on an account 20 days from expiry lands at 50 days, which is 20 +
        // 30; the expired account below renews to 30 days from today.
        assertEquals(LocalDate.now().plusDays(50).toString(), session.getCustomer()?.expiryDate)
        val row = ApiClient.getRechargeHistory(session.getToken()!!).last()
        assertEquals(listOf("advance", "EP-advance", "Fiber 100"), listOf(row.rechargeType, row.razorpayId, row.planName))

        signIn("9000000004", "suresh@123")
        payFromDashboard(R.id.btnRenew, "success", "renewal")
        assertEquals(LocalDate.now().plusDays(30).toString(), session.getCustomer()?.expiryDate)

        // Each entry is phone, password, account index and the expected recharge type; the casts
        // are needed because the list's elements are typed Any. A successful due payment must
        // bring balanceDue to 0.0.
        for ((phone, password, index, type) in listOf(listOf("9000000003", "meena@123", 0, "due_only"), listOf("9000000002", "ravi@123", 1, "due"))) {
            signIn(phone as String, password as String, index as Int)
            payFromDashboard(R.id.btnPayDue, "success", type as String)
            assertEquals(0.0, session.getCustomer()?.balanceDue)
        }
    }

    @Test
    fun aFailedPaymentChangesNothing() {
        signIn("9000000001", "asha@123")
        payFromDashboard(R.id.btnRenew, "failure", "advance")
        // After a failure, the expiry stays 20 days out and the history keeps its two earlier
        // rows.
        assertEquals(LocalDate.now().plusDays(20).toString(), ApiClient.fetchProfile(session.getToken()!!)?.expiryDate)
        assertEquals(2, ApiClient.getRechargeHistory(session.getToken()!!).size)
    }

    @Test
    fun ottSubscriptionIsPaidAndActivated() {
        signIn("9000000001", "asha@123")
        val screen = launch<OttPlansActivity>()
        waitFor("plans") { screen.shown(R.id.layoutContent) }
        // Child 1 is the second plan card; its confirm dialog names OTT Max.
        screen.plansContainer.getChildAt(1).findViewById<Button>(R.id.btnSubscribe).performClick()
        dialogWith("Subscribe to OTT Max?")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val payRequest = startedBy(screen, PWECheckoutActivity::class.java)
        val checkout = checkout(payRequest)
        page(checkout).onResponse("""{"status":"success","easepayid":"EP-OTT"}""")
        passResult(checkout, screen, payRequest)
        dialogWith("Subscription Activated! 🎉")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("active card") { screen.shown(R.id.cardActiveSubscription) }
        assertEquals("OTT Max", screen.text(R.id.tvActivePlanName))
        // The activated subscription is expected to run 30 days from today.
        assertEquals("Expires: " + ddMMyyyy(LocalDate.now().plusDays(30)), screen.text(R.id.tvActiveExpiry))
    }

    /**
     * Launches the checkout with the given intent, waits for its error dialog, then presses OK. It
     * checks the result string, and the dialog title echoed as "error" in payment_response.
     */
    private fun errorDialogResult(intent: Intent, title: String, description: String, result: String) {
        val checkout = checkout(intent)
        assertTrue(dialogWith(title).contains(description))
        ShadowDialog.getLatestDialog().findViewById<Button>(KitR.id.btn_alert_ok).performClick()
        assertEquals(result, result(checkout))
        assertEquals(title, JSONObject(shadowOf(checkout).resultIntent.getStringExtra("payment_response")!!).getString("error"))
    }

    @Test
    fun checkoutRefusesBadParametersAndNoNetwork() {
        val base = Intent(app, PWECheckoutActivity::class.java)
        // A missing access_key and an unsupported pay_mode are each refused, with the offending
        // field named in the description.
        errorDialogResult(Intent(base).putExtra("pay_mode", "test"), "Invalid Parameter", "access_key", "retry_fail_error")
        errorDialogResult(Intent(base).putExtra("access_key", "k1").putExtra("pay_mode", "live"), "Invalid Parameter", "pay_mode", "retry_fail_error")

        // With no active network, isInternetAvailable returns false, because getActiveNetworkInfo
        // gives null.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        errorDialogResult(Intent(base).putExtra("access_key", "k1").putExtra("pay_mode", "test"), "Server Error", "No internet connection", "error_server_error")
    }

    private fun openCheckout(accessKey: String = "key-42") = checkout(
        Intent(app, PWECheckoutActivity::class.java).putExtra("access_key", accessKey).putExtra("pay_mode", "test")
    )

    @Test
    fun pageErrorResponseReturnsNotAllowedAfterItsDelay() {
        val checkout = openCheckout()
        page(checkout).onErrorResponse("""{"success":"false","description":"Card declined","message":"Use another card"}""")
        // The checkout must not finish right away; advancing the looper 3 seconds lets the delayed
        // result land.
        assertFalse(checkout.isFinishing)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("trxn_not_allowed", result(checkout))
        assertEquals("Use another card", JSONObject(shadowOf(checkout).resultIntent.getStringExtra("payment_response")!!).getString("error_msg"))
    }

    @Test
    fun onlyTheGatewaysOwnPagesMayReportThePayment() {
        val checkout = openCheckout()
        val status = page(checkout)
        // After a non-gateway page opens, the same interface's report is ignored. Once the
        // gateway's response URL under /v2/pay/key-42/ opens, the same call ends with
        // payment_successfull.
        openPage(checkout, "https://bank.example/3ds")
        status.onResponse("""{"status":"success"}""")
        assertFalse(checkout.isFinishing)
        openPage(checkout, "${stub.baseUrl()}/v2/pay/key-42/response")
        status.onResponse("""{"status":"success"}""")
        assertEquals("payment_successfull", result(checkout))
    }

    @Test
    fun backAsksThenCancelsWithTheGateway() {
        // The platform sets this from the manifest's enableOnBackInvokedCallback; Robolectric's parser skips it.
        app.applicationInfo.setEnableOnBackInvokedCallback(true)
        // A plain key cancels through the form call, an auto-collect key through the JSON one.
        for (accessKey in listOf("key-42", "autocollect_x1")) {
            val checkout = openCheckout(accessKey)
            // Back is triggered through the dispatcher's top OnBackInvokedCallback.
            checkout.window.decorView.viewRootImpl.onBackInvokedDispatcher.topCallback!!.onBackInvoked()
            assertTrue(dialogWith("Cancel Transaction").contains("Are you sure you want to cancel this transaction?"))
            // Pressing btn_alert_cancel is what ends in user_cancelled, with the access key echoed
            // in payment_response.
            ShadowDialog.getLatestDialog().findViewById<View>(KitR.id.btn_alert_cancel).performClick()
            // Finishing is waited for, not expected at once, because cancelling goes through a
            // call to the gateway first.
            waitFor("cancelled") { checkout.isFinishing }
            assertEquals("user_cancelled", result(checkout))
            val outcome = JSONObject(shadowOf(checkout).resultIntent.getStringExtra("payment_response")!!)
            assertEquals(listOf("userCancelled", accessKey), listOf(outcome.getString("status"), outcome.getString("access_key")))
        }
    }

    @Test
    fun pageLinksGoToTheirApps() {
        val checkout = openCheckout()
        val web = checkout.findViewById<WebView>(KitR.id.webview_pwe_payment)
        val client = shadowOf(web).webViewClient
        // Builds a minimal main-frame request; true means the checkout handled the URL itself
        // instead of letting the WebView load it.
        fun open(url: String): Boolean = client.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        val cases = listOf(
            "upi://pay?pa=shop@bank&package_name=com.bank.upi" to ("upi://pay?pa=shop@bank&package_name=com.bank.upi" to "com.bank.upi"),
            "intent://pay?pa=shop@bank#Intent;scheme=upi;package=com.bank.app;S.browser_fallback_url=x;end" to ("upi://pay?pa=shop@bank" to "com.bank.app"),
            "intent://pay?pa=shop@bank#Intent;scheme=upi;package=com.bank.app;end" to ("upi://pay?pa=shop@bank" to "com.bank.app"),
            "phonepe://pay?pa=shop@bank" to ("phonepe://pay?pa=shop@bank" to "com.phonepe.app"),
            "https://mellalix.in/help" to ("https://mellalix.in/help" to null),
            "amazonpay://pay?id=1" to ("amazonpay://pay?id=1" to "in.amazon.mShop.android.shopping")
        )
        for ((url, expected) in cases) {
            assertTrue(url, open(url))
            val started = shadowOf(checkout).nextStartedActivity
            assertEquals(url, expected, started.dataString to started.`package`)
            assertEquals(Intent.ACTION_VIEW, started.action)
        }
        // A UPI link without package_name goes through a chooser, not a fixed app.
        assertTrue(open("upi://pay?pa=shop@bank"))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(checkout).nextStartedActivity.action)
        // A bank page returns false, so the WebView loads it in place.
        assertFalse(open("https://bank.example/3ds"))
    }

    @Test
    fun pdfBlobIsWrittenAndOpenedThroughTheFileProvider() {
        val checkout = openCheckout()
        val pdf = "%PDF-1.4 receipt".toByteArray()
        // The data URL prefix is stripped by PdfModule before the bytes are decoded.
        page(checkout).onResponse("""{"responseType":"success","fileBlob":"data:application/pdf;base64,${Base64.encodeToString(pdf, Base64.NO_WRAP)}"}""")
        val started = shadowOf(checkout).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", started.action to started.type)
        assertEquals("com.calderen.mywifi.fileprovider", started.data?.authority)
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file under cache/pdfs must hold exactly the encoded bytes, and the checkout stays
        // open afterwards.
        assertEquals(pdf.toList(), File(app.cacheDir, "pdfs/" + started.data!!.lastPathSegment).readBytes().toList())
        assertFalse(checkout.isFinishing)
    }
}
