/*
 * Drives the notifications, recharge history, WiFi change and OTT plan screens against the seeded
 * test server, and checks what each shows for an account with data, for an empty account and while
 * the server is down. Each test signs in with a seeded phone and password, launches the screen
 * through the shared test base, and waits for the asynchronous load to land. It then reads views
 * from the layout or from the list rows. Some tests sign in again partway through, so later
 * launches in the same test load a different customer. The last test drives the OTT adapter
 * directly, with no server involved.
 */
package com.calderen.mywifi

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.calderen.mywifi.api.ApiClient
import com.calderen.mywifi.models.OttPlan
import com.calderen.mywifi.ui.login.LoginActivity
import com.calderen.mywifi.ui.notifications.NotificationsActivity
import com.calderen.mywifi.ui.ott.OttPlanAdapter
import com.calderen.mywifi.ui.ott.OttPlansActivity
import com.calderen.mywifi.ui.recharge.RechargeActivity
import com.calderen.mywifi.ui.wifi.WifiChangeActivity
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class ScreensTest : AppTest() {

    @Test
    fun notificationsShowDotsAndDatesAndMarkAllRead() {
        signIn("9000000001", "asha@123")
        val screen = launch<NotificationsActivity>()
        val list = loadedList(screen, R.id.rvNotifications)
        val rows = rows(list)
        assertEquals(listOf("Plan expiring soon", "Maintenance", "Payment received"), rows.map { it.text(R.id.tvTitle) })
        assertEquals("2026-12-10 09:30", rows[0].text(R.id.tvDate))
        // The first two seeded notifications are unread and the third is read, so only the third
        // dot is INVISIBLE; INVISIBLE rather than GONE keeps the row's space.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.INVISIBLE), rows.map { it.findViewById<View>(R.id.unreadDot).visibility })

        // Mark-all reaches the screen only after a server round trip, so the dots are polled. The
        // server's unread count then shows that the change was stored and not only drawn.
        screen.findViewById<Button>(R.id.btnMarkAll).performClick()
        waitFor("dots cleared") { rows(list).all { it.findViewById<View>(R.id.unreadDot).visibility == View.INVISIBLE } }
        assertEquals(0, ApiClient.getUnreadCount(session.getToken()!!))
    }

    @Test
    fun notificationsEmptyAndFailure() {
        // This account has no notifications, so the screen hides the list and shows its empty view
        // instead.
        signIn("9000000004", "suresh@123")
        val empty = launch<NotificationsActivity>()
        waitFor("empty view") { empty.shown(R.id.tvEmpty) }
        assertFalse(empty.shown(R.id.rvNotifications))

        // A launch while the server is down takes the failure path, which puts the error message
        // in the loading text view.
        whileServerDown {
            val failed = launch<NotificationsActivity>()
            waitFor("failure") { failed.text(R.id.tvLoading) == "Failed to load notifications" }
        }
    }

    @Test
    fun rechargeHistoryRowsEmptyAndFailure() {
        signIn("9000000001", "asha@123")
        val screen = launch<RechargeActivity>()
        val list = loadedList(screen, R.id.rvRecharges)
        // This is the field order of each row as compared below.
        val ids = listOf(R.id.tvPlanName, R.id.tvType, R.id.tvDate, R.id.tvAmount, R.id.tvExpiry, R.id.tvTxnId, R.id.tvRzpId)
        val rows = rows(list).map { row -> ids.map { row.text(it) } }
        // A renewal row fills every field, with whole-rupee amounts and dd-MM-yyyy dates. A
        // due-only payment has no plan validity, so its expiry reads N/A, and with no gateway id
        // its Rzp text is empty rather than a bare label.
        assertEquals(listOf("Fiber 100", "RENEWAL", "01-11-2026", "₹699", "Expires: 01-12-2026", "Ref: TXN0901", "Rzp: E2611010001"), rows[0])
        assertEquals(listOf("Due Cleared", "DUE ONLY", "05-10-2026", "₹250", "Expires: N/A", "Ref: TXN0870", ""), rows[1])

        // Signing in again replaces the session, so the next launch loads the account that has no
        // recharges.
        signIn("9000000004", "suresh@123")
        val empty = launch<RechargeActivity>()
        waitFor("empty view") { empty.shown(R.id.tvEmpty) }

        whileServerDown {
            val failed = launch<RechargeActivity>()
            waitFor("failure") { failed.text(R.id.tvLoading) == "Failed to load history" }
        }
    }

    /**
     * Passes the display name that the screen uses to suggest a new network name.
     */
    private fun wifiScreen(name: String): WifiChangeActivity =
        launch(Intent(app, WifiChangeActivity::class.java).putExtra("customer_name", name))

    @Test
    fun wifiShowsTheCurrentNameAndEachRequestStatus() {
        signIn("9000000001", "asha@123")
        val none = wifiScreen("Asha Verma")
        // With no request on record, the form is open and the status card hidden. The new name is
        // prefilled with the first word of the customer name: "Asha Verma" gives "Asha", not the
        // current "Calderen-5G Asha".
        waitFor("ssid") { none.text(R.id.tvCurrentSsid) == "Calderen-5G Asha" }
        assertEquals("Asha", none.findViewById<EditText>(R.id.etNewSsid).text.toString())
        assertFalse(none.shown(R.id.cardStatus))
        assertTrue(none.shown(R.id.cardForm))

        signIn("9000000004", "suresh@123")
        val pending = wifiScreen("Suresh Nair")
        // A pending request hides the form. An account with no network yet shows "Not configured"
        // as its current name.
        waitFor("pending") { pending.text(R.id.tvStatusTitle) == "⏳ Request Pending" }
        assertFalse(pending.shown(R.id.cardForm))
        assertEquals("Not configured", pending.text(R.id.tvCurrentSsid))
        assertEquals("Suresh", pending.findViewById<EditText>(R.id.etNewSsid).text.toString())

        signIn("9000000002", "ravi@123")
        val confirmed = wifiScreen("Ravi Kumar")
        // Once a change is confirmed, the prefill is the confirmed network name "Ravi Home"
        // instead of the first name.
        waitFor("confirmed") { confirmed.text(R.id.tvStatusTitle).startsWith("✅") }
        assertEquals("Ravi Home", confirmed.findViewById<EditText>(R.id.etNewSsid).text.toString())

        signIn("9000000003", "meena@123")
        val failed = wifiScreen("Meena Iyer")
        // A failed request shows the server's reason and reopens the form for another attempt.
        waitFor("failed") { failed.text(R.id.tvStatusTitle) == "❌ WiFi Password change Failed" }
        assertTrue(failed.text(R.id.tvStatusMsg).startsWith("Failed: Router offline"))
        assertTrue(failed.shown(R.id.cardForm))
    }

    @Test
    fun wifiChecksSubmitsAndShowsARefusal() {
        signIn("9000000001", "asha@123")
        val screen = wifiScreen("Asha Verma")
        val name = screen.findViewById<EditText>(R.id.etNewSsid)
        val password = screen.findViewById<EditText>(R.id.etNewPassword)
        val submit = screen.findViewById<Button>(R.id.btnSubmit)
        waitFor("prefill") { name.text.toString() == "Asha" }
        // Lets the screen's remaining loading finish, and waitFor run once, before the fields are
        // edited, so the checks below start from a settled screen.
        Thread.sleep(300)
        waitFor { true }

        // A name of only whitespace is rejected before any request is sent. The expected text,
        // double space included, must match the screen's string exactly.
        name.setText(" ")
        submit.performClick()
        assertEquals("Please enter a new  WiFi name", screen.text(R.id.tvError))
        name.setText("Asha Home")
        // Seven characters is one short of the eight-character minimum; "12345678" below is the
        // shortest password that passes.
        password.setText("1234567")
        submit.performClick()
        assertEquals("Password must be at least 8 characters", screen.text(R.id.tvError))

        password.setText("12345678")
        submit.performClick()
        // A successful submit hides both the form and the earlier error, and the server now holds
        // the requested name.
        waitFor("submitted") { screen.text(R.id.tvStatusTitle) == "⏳ Request Submitted!" }
        assertFalse(screen.shown(R.id.cardForm))
        assertFalse(screen.shown(R.id.tvError))
        assertEquals("Asha Home", ApiClient.getWifiStatus(session.getToken()!!)?.get("new_ssid"))

        // The server refuses a new request while one is pending. The screen shows its own generic
        // message, not the server's text.
        name.setText("Asha Again")
        password.setText("abcdefgh")
        submit.performClick()
        waitFor("refusal") { screen.text(R.id.tvError) == "Failed to submit request. Please try again." }
    }

    @Test
    fun ottPlansWithChipsActiveCardEmptyViewAndDialog() {
        signIn("9000000001", "asha@123")
        val screen = launch<OttPlansActivity>()
        waitFor("plans") { screen.shown(R.id.layoutContent) }
        // The plan cards are children of a plain container rather than rows of a RecyclerView, so
        // they are read in child order.
        val cards = screen.plansContainer.let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
        assertEquals(listOf("OTT Lite", "OTT Max"), cards.map { it.text(R.id.tvOttPlanName) })
        assertEquals(listOf("30 Days", "₹149"), listOf(cards[0].text(R.id.tvOttValidity), cards[0].text(R.id.tvOttPrice)))
        val chips = cards[1].findViewById<ChipGroup>(R.id.chipGroupServices)
        // Each included service becomes one Chip, in list order.
        assertEquals(listOf("Prime Video", "Hotstar", "SonyLIV", "ZEE5"), (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() })
        // Asha has no OTT subscription, so the active-subscription card stays hidden.
        assertFalse(screen.shown(R.id.cardActiveSubscription))

        cards[0].findViewById<Button>(R.id.btnSubscribe).performClick()
        val dialog = dialogWith("Subscribe to OTT Lite?")
        // The confirmation text is built from the plan: the price, the validity with lower-case
        // "days", the services joined with ", ", and the charge repeated at the end.
        assertTrue(dialog.contains("Price: ₹149\nValidity: 30 days\nIncludes: SonyLIV, ZEE5\n\nYou will be charged ₹149"))

        signIn("9000000002", "ravi@123")
        val active = launch<OttPlansActivity>()
        waitFor("active card") { active.shown(R.id.cardActiveSubscription) }
        assertEquals("OTT Max", active.text(R.id.tvActivePlanName))
        // The server sets the subscription's expiry relative to the day its data was reset, so the
        // expected date is also computed from today, in dd-MM-yyyy.
        assertEquals("Expires: " + LocalDate.now().plusDays(18).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), active.text(R.id.tvActiveExpiry))

        // The server rejects an unknown token with 401. The screen then falls back to its empty
        // layout rather than to an error message.
        session.saveSession("expired-token", session.getCustomer()!!)
        val empty = launch<OttPlansActivity>()
        waitFor("empty view") { empty.shown(R.id.layoutEmpty) }
    }

    @Test
    fun ottPlanAdapterBindsAPlanAndCallsBack() {
        // The price 199.9 is expected to show as "₹199": the fraction is dropped, whereas rounding
        // would give ₹200.
        val plan = OttPlan(7, "OTT Duo", 199.9, 60, listOf("ZEE5", "SonyLIV"))
        var picked: OttPlan? = null
        val adapter = OttPlanAdapter(listOf(plan)) { picked = it }
        // A launched activity serves only as the context; the RecyclerView just parents the view
        // that the adapter inflates.
        val parent = RecyclerView(launch<LoginActivity>()).apply { layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context) }
        val holder = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(listOf("OTT Duo", "60 Days", "₹199"), listOf(holder.tvPlanName, holder.tvValidity, holder.tvPrice).map { it.text.toString() })
        assertEquals(listOf("ZEE5", "SonyLIV"), (0 until holder.chipGroup.childCount).map { (holder.chipGroup.getChildAt(it) as Chip).text.toString() })
        // A click passes the bound plan object itself to the callback.
        holder.btnSubscribe.performClick()
        assertEquals(plan, picked)
        assertEquals(1, adapter.itemCount)
    }
}
