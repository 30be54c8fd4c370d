/*
 * Checks sign-in, choosing between accounts, switching accounts and logout across the launcher,
 * login and dashboard screens. Each test either fills in the login form or signs in through the
 * shared base. It then reads where the screen navigated from Robolectric's record of started
 * activities, and launches that intent to inspect the next screen. Dialogs are read through
 * ShadowAlertDialog, and the stored session is checked after each step, so the screen and the
 * saved accounts must agree.
 */
package com.calderen.mywifi

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.calderen.mywifi.ui.dashboard.DashboardActivity
import com.calderen.mywifi.ui.login.LoginActivity
import com.calderen.mywifi.utils.AccountSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class SessionFlowTest : AppTest() {

    /**
     * Gives the class name of the next activity this one started, or null if none was started;
     * each call consumes one recorded start.
     */
    private fun nextStarted(activity: android.app.Activity): String? =
        shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * Fills in and submits the login form, then returns without waiting, so each caller waits for
     * the outcome it expects.
     */
    private fun login(phone: String, password: String): LoginActivity {
        val login = launch<LoginActivity>()
        login.findViewById<EditText>(R.id.etPhone).setText(phone)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        return login
    }

    /**
     * Opens the dashboard for the signed-in account and waits until its profile refresh has
     * landed, which the user sees as the plan changing to the one the server now holds.
     */
    private fun loadedDashboard(phone: String, name: String, planId: Int, planName: String): DashboardActivity {
        // Changing plan_id on the server makes the refreshed profile differ from the stored one.
        // For example, plan 2 gives "Fiber 100", while Ravi signed in on "Fiber 300".
        stub.account(phone, name).addProperty("plan_id", planId)
        val dashboard = launch<DashboardActivity>()
        waitFor("refreshed plan") { dashboard.text(R.id.tvPlanName) == planName }
        return dashboard
    }

    @Test
    fun startRoutesOnTheStoredSession() {
        // With nothing stored, the launcher routes to login and finishes itself; after signIn, it
        // routes to the dashboard instead.
        val first = launch<MainActivity>()
        assertEquals(LoginActivity::class.java.name, nextStarted(first))
        assertTrue(first.isFinishing)

        signIn("9000000001", "asha@123")
        assertEquals(DashboardActivity::class.java.name, nextStarted(launch<MainActivity>()))
    }

    @Test
    fun signInWithOneAccountOpensTheDashboard() {
        val login = login("9000000001", "asha@123")
        // Login finishes only after the server answers, so the test waits for that before reading
        // the started intent.
        waitFor("dashboard") { login.isFinishing }
        val started = shadowOf(login).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, started.component?.className)
        val dashboard = launch<DashboardActivity>(started)
        // A single-account session shows the plain name, without the ▾ that appears when two
        // accounts are stored.
        assertEquals("Asha Verma", dashboard.text(R.id.tvName))
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndStays() {
        val login = login("9000000001", "wrong")
        // The dialog body is the server's own message, and nothing is stored on a failed login.
        assertTrue(dialogWith("Login Failed").contains("Invalid phone number or password"))
        assertFalse(login.isFinishing)
        assertNull(session.getToken())
    }

    @Test
    fun phoneWithTwoAccountsLetsTheUserPick() {
        val login = login("9000000002", "ravi@123")
        // Two accounts on one phone lead to a choice dialog instead of straight to the dashboard;
        // each item reads "name — plan".
        waitFor("account choice") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("Ravi Kumar — Fiber 300", "Kumar Traders — Basic 50"), choice.items.map { it.toString() })
        // Picking the second item makes it the current account while both are kept. The ▾ after
        // the name marks that a switch is possible.
        choice.clickOnItem(1)
        assertTrue(login.isFinishing)
        assertEquals("Kumar Traders", session.getCustomer()?.name)
        assertEquals(2, session.getAllAccounts().size)
        val dashboard = launch<DashboardActivity>(shadowOf(login).nextStartedActivity)
        assertEquals("Kumar Traders ▾", dashboard.text(R.id.tvName))
    }

    @Test
    fun tappingTheNameSwitchesToTheOtherAccount() {
        signIn("9000000002", "ravi@123")
        val dashboard = loadedDashboard("9000000002", "Ravi Kumar", 2, "Fiber 100")
        dashboard.findViewById<android.view.View>(R.id.tvName).performClick()
        // The ✓ marks the account that is current.
        val switcher = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The refresh updated the stored account and kept the other one.
        assertEquals(listOf("✓ Ravi Kumar — Fiber 100", "Kumar Traders — Basic 50"), switcher.items.map { it.toString() })
        switcher.clickOnItem(1)
        // The switch is checked right after the click with no waiting, so the heading and plan
        // come from the stored account and not from a network answer.
        assertEquals("Kumar Traders ▾", dashboard.text(R.id.tvName))
        assertEquals("Basic 50", dashboard.text(R.id.tvPlanName))
        assertEquals("Kumar Traders", session.getCustomer()?.name)
    }

    @Test
    fun aLateProfileOfThePreviousAccountDoesNotUndoTheSwitch() {
        signIn("9000000002", "ravi@123")
        // Both accounts come from the single sign-in above.
        val (ravi, traders) = session.getAllAccounts()
        // The server no longer takes the other account's token, so its own refresh changes nothing.
        session.saveAccounts(listOf(ravi, AccountSession("expired-token", traders.customer)))
        // The server answers nothing, Ravi's profile refresh among it, until the switch is made.
        val dashboard = synchronized(stub) {
            // Opening the dashboard starts Ravi's profile refresh. The stub's request handler is
            // synchronized, so while this lock is held, the switch to the second account happens
            // before any answer arrives.
            launch<DashboardActivity>().also {
                it.findViewById<android.view.View>(R.id.tvName).performClick()
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
            }
        }
        // Leaving the block lets the held answers through. The pause gives them time to arrive
        // before the checks run.
        Thread.sleep(500)
        waitFor { true }
        // Neither Ravi's late profile nor the refused refresh for the other token may change the
        // current account or the heading.
        assertEquals("Kumar Traders", session.getCustomer()?.name)
        assertEquals("Kumar Traders ▾", dashboard.text(R.id.tvName))
    }

    @Test
    fun logoutClearsTheSessionAndOpensLogin() {
        signIn("9000000001", "asha@123")
        val dashboard = loadedDashboard("9000000001", "Asha Verma", 3, "Fiber 300")
        // Logout opens login, finishes the dashboard and drops every stored account, not only the
        // current one.
        dashboard.findViewById<Button>(R.id.btnLogout).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(dashboard))
        assertTrue(dashboard.isFinishing)
        assertFalse(session.isLoggedIn())
        assertTrue(session.getAllAccounts().isEmpty())
    }
}
