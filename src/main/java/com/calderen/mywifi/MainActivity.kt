/*
 * Shows no screen of its own: on creation it checks the stored session once and opens either the
 * dashboard or the login screen.
 */
package com.calderen.mywifi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calderen.mywifi.ui.dashboard.DashboardActivity
import com.calderen.mywifi.ui.login.LoginActivity
import com.calderen.mywifi.utils.SessionManager

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Route to the dashboard when a session exists, otherwise to login.
        val sessionManager = SessionManager(this)
        val intent = if (sessionManager.isLoggedIn()) {
            Intent(this, DashboardActivity::class.java)
        } else {
            Intent(this, LoginActivity::class.java)
        }
        startActivity(intent)
        // Finishing here takes this routing activity off the back stack, so pressing back on the
        // next screen leaves the app instead of returning here.
        finish()
    }
}
