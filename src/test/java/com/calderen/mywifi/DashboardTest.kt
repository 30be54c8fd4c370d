/*
 * Drives DashboardActivity under Robolectric for accounts from the provider stub, each signed in
 * through ApiClient before launch. The tests check the profile fields, and the status text and
 * colour for active, expired and inactive accounts. They also cover the unread badge and its cap,
 * the dialogs that block renewal while a due is outstanding, and where each tile leads. The last
 * two cover the notification permission request and its rationale, and that the immediate update
 * flow starts only once the fake store offers an update.
 */
package com.calderen.mywifi

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.calderen.mywifi.ui.dashboard.DashboardActivity
import com.calderen.mywifi.ui.notifications.NotificationsActivity
import com.calderen.mywifi.ui.ott.OttPlansActivity
import com.calderen.mywifi.ui.payment.RenewPlanActivity
import com.calderen.mywifi.ui.recharge.RechargeActivity
import com.calderen.mywifi.ui.wifi.WifiChangeActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class DashboardTest : AppTest() {

    /**
     * index picks which returned account becomes active; the inactive-with-due case uses the
     * second account of its phone.
     */
    private fun dashboardOf(phone: String, password: String, index: Int = 0): DashboardActivity {
        signIn(phone, password, index)
        return launch()
    }

    /**
     * Text and colour come back as one pair, so each status case is a single assertEquals.
     */
    private fun statusOf(dashboard: DashboardActivity): Pair<String, Int> {
        val status = dashboard.findViewById<TextView>(R.id.tvStatus)
        return status.text.toString() to status.currentTextColor
    }

    @Test
    fun showsTheAccountWithItsExpiryStatusAndUnreadCount() {
        val dashboard = dashboardOf("9000000001", "asha@123")
        assertTrue(dashboard.text(R.id.tvGreeting) in listOf("Good Morning,", "Good Afternoon,", "Good Evening,"))
        assertEquals("Asha Verma", dashboard.text(R.id.tvName))
        assertEquals("Fiber 100", dashboard.text(R.id.tvPlanName))
        assertEquals("100 Mbps", dashboard.text(R.id.tvSpeed))
        // The expected date is worked out from today, as dd-MM-yyyy: this account is expected to
        // expire 20 days after the current date.
        assertEquals(LocalDate.now().plusDays(20).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), dashboard.text(R.id.tvExpiry))
        assertEquals("Active" to app.getColor(R.color.success), statusOf(dashboard))
        assertFalse(dashboard.shown(R.id.cardDue))
        // The badge appears only after the unread count arrives from the background, so it is
        // waited for before it is read.
        waitFor("badge") { dashboard.shown(R.id.tvNotifBadge) }
        assertEquals("2", dashboard.text(R.id.tvNotifBadge))
    }

    @Test
    fun anExpiredAccountShowsExpiredInItsColour() {
        assertEquals("Expired" to app.getColor(R.color.danger), statusOf(dashboardOf("9000000004", "suresh@123")))
    }

    @Test
    fun badgeCapsPast99AndHidesWhenOpened() {
        val list = stub.account("9000000001", "Asha Verma").getAsJsonArray("notifications")
        // 120 unread entries with ids from 100 upward join the account's existing notifications,
        // pushing the count past 99, which the badge must show as "99+".
        repeat(120) { list.add(JsonObject().apply { addProperty("id", 100 + it); addProperty("status", "unread") }) }
        val dashboard = dashboardOf("9000000001", "asha@123")
        waitFor("badge") { dashboard.shown(R.id.tvNotifBadge) }
        assertEquals("99+", dashboard.text(R.id.tvNotifBadge))
        // No wait follows the click: opening the notifications screen must hide the badge straight
        // away.
        dashboard.findViewById<Button>(R.id.btnNotifications).performClick()
        assertFalse(dashboard.shown(R.id.tvNotifBadge))
    }

    @Test
    fun aDueOnlyAccountMustClearItsDueBeforeRenewing() {
        val dashboard = dashboardOf("9000000003", "meena@123")
        assertTrue(dashboard.shown(R.id.cardDue))
        assertEquals("Rs.499", dashboard.text(R.id.tvDueAmount))
        dashboard.findViewById<View>(R.id.btnRenew).performClick()
        assertTrue(dialogWith("Due Payment Pending").contains("outstanding due of ₹499 first."))
        // generateSequence drains every started intent until null, so none of the dashboard's
        // launches may be the renew screen.
        assertTrue(generateSequence { shadowOf(dashboard).nextStartedActivity }.none { it.component?.className == RenewPlanActivity::class.java.name })
    }

    @Test
    fun anInactiveAccountWithADueShowsItAndBlocksRenewal() {
        val dashboard = dashboardOf("9000000002", "ravi@123", 1)
        assertEquals("Inactive" to app.getColor(R.color.warning), statusOf(dashboard))
        assertEquals("Rs.350", dashboard.text(R.id.tvDueAmount))
        // Here the renew button gives a different dialog, titled with the due amount.
        dashboard.findViewById<View>(R.id.btnRenew).performClick()
        assertTrue(dialogWith("Due Pending ₹350").contains("before renewing"))
    }

    @Test
    fun eachTileOpensItsScreen() {
        val dashboard = dashboardOf("9000000001", "asha@123")
        val tiles = listOf(
            R.id.btnHistory to RechargeActivity::class.java, R.id.btnWifi to WifiChangeActivity::class.java,
            R.id.btnAddons to OttPlansActivity::class.java, R.id.btnNotifications to NotificationsActivity::class.java,
            R.id.btnRenew to RenewPlanActivity::class.java
        )
        for ((tile, screen) in tiles) {
            dashboard.findViewById<View>(tile).performClick()
            // nextStartedActivity consumes the intent, so each pass sees only the launch from its
            // own tile.
            val started = shadowOf(dashboard).nextStartedActivity
            assertEquals(screen.name, started.component?.className)
            if (tile == R.id.btnWifi) assertEquals("Asha Verma", started.getStringExtra("customer_name"))
            if (tile == R.id.btnRenew) assertEquals("advance", started.getStringExtra("recharge_type"))
        }
    }

    @Test
    fun notificationPermissionIsAskedAndADenialExplained() {
        val dashboard = dashboardOf("9000000001", "asha@123")
        // The dashboard asks for POST_NOTIFICATIONS when it starts; answering with a denial must
        // bring up the dialog that points to Settings.
        val request = shadowOf(dashboard).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(dialogWith("Notifications Disabled").contains("Enable notifications in Settings"))

        // Once the rationale flag is set, a freshly launched dashboard must show the explanation
        // dialog about expiry reminders.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        launch<DashboardActivity>()
        assertTrue(dialogWith("Enable Notifications").contains("plan expiry reminders"))
    }

    @Test
    fun updateCheckStartsTheFlowOnlyWhenAnUpdateIsOut() {
        dashboardOf("9000000001", "asha@123")
        // waitFor { true } idles the main looper once, so the update check's success listener runs
        // before the flag is read.
        waitFor { true }
        assertFalse(updates.isImmediateFlowVisible)

        // The fake store now reports version 2 as available; a new launch runs checkForUpdate
        // again and should open the immediate flow.
        updates.setUpdateAvailable(2)
        launch<DashboardActivity>()
        waitFor("update flow") { updates.isImmediateFlowVisible }
    }
}
